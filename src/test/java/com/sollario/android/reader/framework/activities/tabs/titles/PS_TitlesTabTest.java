/*
 * Checks that choosing a title in the titles list switches to the archive tab and refills its
 * cover gallery with that title's editions. firstCover reduces the archive gallery to the number
 * of covers and the edition id of the first, so one string compares both. The test reads it before
 * and after picking the second list entry, whose label must be Evening News.
 */
package com.sollario.android.reader.framework.activities.tabs.titles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.widget.Gallery;
import android.widget.ListView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Host;

@RunWith(stubs.host.HostRunner.class)
public class PS_TitlesTabTest {

    /**
     * Returns the count, a space and the first cover's editionguid, so "3 <id>" means three covers
     * starting with edition <id>.
     */
    private static String firstCover(TabActivity tabs) {
        Gallery covers = (Gallery) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB).findViewById(R.id.coverflow);
        return covers.getCount() + " " + ((PS_Edition) covers.getAdapter().getItem(0)).editionguid;
    }

    @Test
    public void pickingSecondTitleShowsItsEditionsInArchive() {
        TabActivity tabs = Host.launchToTabs();
        tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
        Host.step();
        assertEquals("3 mp-20261212", firstCover(tabs));
        tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.TITLES_TAB);
        Host.step();
        ListView titles = (ListView) tabs.getCurrentActivity().findViewById(android.R.id.list);
        assertEquals(2, titles.getCount());
        assertEquals("Evening News", titles.getAdapter().getItem(1));
        // Acts as a tap on position 1, the second title.
        shadowOf(titles).performItemClick(1);
        Host.step();
        // Picking a title must move the host to the archive tab by itself.
        assertEquals(PS_TabHostActivity.ARCHIVE_TAB, tabs.getTabHost().getCurrentTabTag());
        assertEquals("2 en-20261212", firstCover(tabs));
    }
}
