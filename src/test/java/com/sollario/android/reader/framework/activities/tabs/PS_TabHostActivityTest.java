/*
 * Checks which tabs the tab host builds, which tab a launch command selects and where Back leads
 * from each tab, with both two titles and one title on the stub server. It also checks that a
 * registered test user can read without being sent to the subscription dialog. The stub server is
 * reset and restarted after each test.
 */
package com.sollario.android.reader.framework.activities.tabs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.PS_Splashscreen;
import com.sollario.android.reader.framework.activities.tabs.archive.PS_ArchiveTab;
import com.sollario.android.reader.framework.activities.tabs.subs.dialogs.PS_SubscriptionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(stubs.host.HostRunner.class)
public class PS_TabHostActivityTest {

    @After
    public void tearDown() {
        StubServer.reset();
        StubServer.start();
    }

    /**
     * Collects each tab's title text in tab order from the title view inside each tab indicator.
     */
    private static List<String> labels(TabActivity tabs) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            labels.add(((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.title)).getText().toString());
        }
        return labels;
    }

    /**
     * Back is sent to the activity inside the current tab, not to the tab host; Host.step then
     * lets the resulting tab switch or finish run.
     */
    private static void back(TabActivity tabs) {
        tabs.getCurrentActivity().onBackPressed();
        Host.step();
    }

    @Test
    public void twoTitlesTabsAndBackOrder() {
        TabActivity tabs = Host.launchToTabs();
        // With two titles the first tab is Titles and the last is More; the archive and reader
        // labels come from string resources.
        assertEquals(Arrays.asList("Titles", tabs.getString(R.string.ps_namearchive), tabs.getString(R.string.ps_namereader), "More"), labels(tabs));
        assertEquals(PS_TabHostActivity.TITLES_TAB, tabs.getTabHost().getCurrentTabTag());
        tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.MORE_TAB);
        Host.step();
        back(tabs);
        assertEquals("More goes back to the archive", PS_TabHostActivity.ARCHIVE_TAB, tabs.getTabHost().getCurrentTabTag());
        back(tabs);
        assertEquals("archive goes back to titles", PS_TabHostActivity.TITLES_TAB, tabs.getTabHost().getCurrentTabTag());
        assertFalse(tabs.isFinishing());
        back(tabs);
        assertTrue("titles leave the app", tabs.isFinishing());
    }

    @Test
    public void oneTitleTabsInitialCommandsAndBackOrder() {
        // A single publication replaces the Titles and More tabs with Downloads and Settings.
        StubServer.setSinglePublication(true);
        // the reader tab keeps an edition open only with access
        StubServer.registerLegacy(RuntimeEnvironment.getApplication().getPackageName(), null, "morningpost");
        // Indexed by command number, so index 0 is unused: command 1 selects downloads, 2 settings
        // and 3 the reader.
        String[] expected = {null, PS_TabHostActivity.DOWNLOADS_TAB, PS_TabHostActivity.SETTINGS_TAB, PS_TabHostActivity.READER_TAB};
        for (int command = 1; command <= 3; command++) {
            // command 1 reaches a tab host that the app has not initialised: it goes through the splash
            Class<?> first = command == 1 ? PS_TabHostActivity.class : PS_Splashscreen.class;
            Activity launched = Host.start(new Intent(RuntimeEnvironment.getApplication(), first).putExtra("firstCommand", command));
            // Waiting for a tab host other than the launched activity matters for command 1, where
            // the directly started tab host gives way to the one the splash opens.
            assertTrue(Host.runUntil(() -> Host.top() instanceof PS_TabHostActivity && Host.top() != launched, 30000));
            TabActivity tabs = (TabActivity) Host.top();
            Host.step();
            assertEquals(Arrays.asList(tabs.getString(R.string.ps_namearchive), tabs.getString(R.string.ps_namereader),
                    tabs.getString(R.string.ps_namedownloads), tabs.getString(R.string.ps_namesettings)), labels(tabs));
            assertEquals("command " + command, expected[command], tabs.getTabHost().getCurrentTabTag());
            if (command == 2) {
                back(tabs);
                assertEquals("settings go straight back to the archive", PS_TabHostActivity.ARCHIVE_TAB, tabs.getTabHost().getCurrentTabTag());
                back(tabs);
                assertTrue("archive leaves the app", tabs.isFinishing());
            }
            // Finishing the tab host before the next command starts each loop pass from a clean
            // stack.
            tabs.finish();
            Host.step();
        }
    }

    @Test
    public void testUserReadsWithoutSubscription() {
        // Registering the address as a test user should make the app say so in a toast and allow
        // reading with no grant.
        StubServer.registerTestUser("reader.user@example.com");
        PS_TabHostActivity tabs = (PS_TabHostActivity) Host.launchToTabs();
        assertTrue("test user told", Host.runUntil(() -> "You are logged in as a test user".equals(ShadowToast.getTextOfLatestToast()), 20000));
        tabs.openArchiveTab();
        Host.step();
        ((PS_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB)).read(null);
        TextView page = (TextView) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB).findViewById(R.id.reader_pagenumber);
        assertTrue("edition opens", Host.runUntil(() -> "1 / 6".equals(page.getText().toString()), 20000));
        // Intents with no component are skipped so the class-name check cannot dereference null.
        assertTrue("no subscription dialog", Host.started.stream().noneMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(PS_SubscriptionDialog.class.getName())));
    }
}
