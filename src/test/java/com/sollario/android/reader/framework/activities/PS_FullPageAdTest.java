/*
 * Drives the app from launch to the reader tab with a legacy grant for one title, then checks the
 * full-page advert that opens: the page its web view loads, its countdown label, and its closing
 * once the countdown runs out. The stub server is reset after each test so the grant does not
 * carry over.
 */
package com.sollario.android.reader.framework.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TabActivity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.server.StubServer;

/** The full-page advert shown when an edition the user may read opens. */
@RunWith(stubs.host.HostRunner.class)
public class PS_FullPageAdTest {

    @After
    public void resetServer() {
        StubServer.reset();
    }

    @Test
    public void advertOnOpeningAnEdition() {
        PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
        // Grants this app's package the morningpost title, so the edition that opens counts as one
        // the user may read.
        StubServer.registerLegacy(app.getPackageName(), null, "morningpost");
        TabActivity tabs = Host.launchToTabs();
        // Tab switching must wait until the subscription manager exists and no startup dialog is
        // still showing, or the checks would race the reader tab.
        assertTrue("subscriptions verified", Host.runUntil(() -> app.getSubscriptionManager() != null
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 20000));
        tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.READER_TAB);
        // Moves the main looper clock on by one second so the delayed work posted on the tab
        // change runs before Host.step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.step();

        assertTrue("advert opens", Host.top() instanceof PS_FullPageAd);
        PS_FullPageAd ad = (PS_FullPageAd) Host.top();
        WebView page = (WebView) ad.findViewById(R.id.ps_fullpagead_webview);
        assertEquals("http://edition.reader-service.example/pages/advert.html", shadowOf(page).getLastLoadedUrl());
        TextView countdown = (TextView) ad.findViewById(R.id.ps_fullpagead_textview);
        // The countdown starts at 3 and drops by one each second: after 1 s it reads 2, and the
        // activity only starts finishing after 2 more seconds, 3 in all.
        assertEquals("Close (3)", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Close (2)", countdown.getText().toString());
        assertFalse(ad.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("closes after splashtime seconds", ad.isFinishing());
    }
}
