/*
 * Covers the splash screen's start-up paths. A first start fetches settings, resource images and
 * editions from the stub server and stores them before the tab host opens; a second start boots
 * from the stored settings; a start with the server stopped must offer Retry. Each test ends by
 * resetting and restarting the stub server, since one test stops it.
 */
package com.sollario.android.reader.framework.activities;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(stubs.host.HostRunner.class)
public class PS_SplashscreenTest {

    @After
    public void tearDown() {
        StubServer.reset();
        StubServer.start();
    }

    @Test
    public void startStoresSettingsImagesAndEditionsThenOpensTabs() {
        PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
        // Settings are serialised to appsettings.ser in the app's files directory; the file must
        // be absent first, so the length check below proves this start wrote it.
        File settingsFile = new File(app.getFilesDir(), "appsettings.ser");
        assertFalse("nothing stored before the first start", settingsFile.exists());

        TabActivity tabs = Host.launchToTabs();
        assertTrue("tab host shown", tabs instanceof PS_TabHostActivity);
        assertTrue("settings stored", settingsFile.length() > 0);
        File res = new File(app.getFilesDir(), "resources");
        // Each resource image must exist with non-zero length under files/resources.
        for (String name : new String[] {"header_port.jpg", "header_land.jpg", "logo.jpg", "placeholder.png", "splash_port.png", "land_port.png"}) {
            assertTrue(name + " saved", new File(res, name).length() > 0);
        }
        assertEquals(2, app.getPublications().size());
        for (PS_Publication p : app.getPublications()) {
            assertFalse(p.guid + " editions loaded", p.editions.isEmpty());
        }
        assertEquals("mp-20261212", app.getPublications().get(0).editions.get(0).editionguid);
        assertEquals(2, app.getPublications().get(1).editions.size());
    }

    @Test
    public void secondStartBootsFromStoredSettings() throws Exception {
        Host.launchToTabs();
        PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
        app.getTabActivity().finish();
        Host.step();
        // a new process: the settings manager reads what the first start stored
        Field manager = PS_Application.class.getDeclaredField("appSettingsManager");
        manager.setAccessible(true);
        manager.set(app, null);
        // Keeping the latest dialog lets the assertion below prove this launch created no new
        // dialog at all.
        Object lastDialog = ShadowDialog.getLatestDialog();
        PS_Splashscreen splash = (PS_Splashscreen) Host.launch();
        assertNotNull("stored custom splash shown at once", splash.findViewById(R.id.iv_custom_splash));
        assertSame("no first-start progress dialog", lastDialog, ShadowDialog.getLatestDialog());
        assertTrue("tab host again", Host.runUntil(() -> Host.top() instanceof PS_TabHostActivity, 30000));
        // Booting from stored settings still loads the editions, giving three for the first
        // publication.
        assertEquals(3, app.getPublications().get(0).editions.size());
    }

    @Test
    public void serverDownShowsRetryDialog() {
        // With the server stopped the splash cannot load, so it has to end on an alert dialog.
        StubServer.stop();
        Object lastDialog = ShadowDialog.getLatestDialog();
        Host.launch();
        // ProgressDialog extends AlertDialog, so it is excluded; otherwise the still-showing
        // loading dialog would satisfy the wait.
        assertTrue("retry dialog", Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The server is started again before Retry is pressed so the second attempt can reach it
        // and go on to the tab host.
        StubServer.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("retry reaches the tab host", Host.runUntil(() -> Host.top() instanceof PS_TabHostActivity, 30000));
    }
}
