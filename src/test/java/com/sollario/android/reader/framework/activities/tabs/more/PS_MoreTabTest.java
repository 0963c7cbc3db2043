/*
 * Drives the More tab through its list. It checks that the first two entries are the downloads and
 * settings names, that clicking each entry swaps a module view into the flipper, and that Back
 * removes the module so the list is current again. Both clicks reuse the same list instance, so
 * the test depends on Back bringing back that view rather than a rebuilt one.
 */
package com.sollario.android.reader.framework.activities.tabs.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.downloads.module.PS_DownloadsModule;
import com.sollario.android.reader.framework.activities.tabs.settings.module.PS_SettingsModule;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Host;

@RunWith(stubs.host.HostRunner.class)
public class PS_MoreTabTest {

    @Test
    public void listOpensDownloadsAndSettingsModules() {
        TabActivity tabs = Host.launchToTabs();
        tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.MORE_TAB);
        // Steps the host once so the tab switch settles before the current activity and its views
        // are looked up.
        Host.step();
        Activity more = tabs.getCurrentActivity();
        ViewFlipper flipper = (ViewFlipper) more.findViewById(R.id.more_view_flipper);
        ListView list = (ListView) more.findViewById(R.id.more_list);
        assertEquals(more.getString(R.string.ps_namedownloads), list.getAdapter().getItem(0));
        assertEquals(more.getString(R.string.ps_namesettings), list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(0);
        Host.step();
        assertTrue("downloads module shown", flipper.getCurrentView() instanceof PS_DownloadsModule);
        android.widget.TextView empty = (android.widget.TextView) flipper.getCurrentView().findViewById(R.id.ps_downloads_empty_text);
        // The empty-text view gets text only after the downloads list has been loaded, so a
        // non-empty text signals that the refresh finished; the wait gives up after twenty
        // seconds.
        assertTrue("downloads list refreshed", Host.runUntil(() -> empty.getText().length() > 0, 20000));
        more.onBackPressed();
        assertSame("back returns to the list", list, flipper.getCurrentView());
        // A child count of one means Back removed the module view instead of just flipping past
        // it, so repeated clicks do not pile up modules.
        assertEquals("module removed", 1, flipper.getChildCount());

        shadowOf(list).performItemClick(1);
        Host.step();
        assertTrue("settings module shown", flipper.getCurrentView() instanceof PS_SettingsModule);
        assertNotNull(flipper.getCurrentView().findViewById(R.id.settings_storage_button));
        more.onBackPressed();
        assertSame(list, flipper.getCurrentView());
        // Back inside a module is used up by the More tab and does not switch tabs.
        assertEquals(PS_TabHostActivity.MORE_TAB, tabs.getTabHost().getCurrentTabTag());
    }
}
