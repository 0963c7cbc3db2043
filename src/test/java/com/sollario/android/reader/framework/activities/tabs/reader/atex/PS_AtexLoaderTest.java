/*
 * Checks that objects from each page's atex feed show up on the PDF page as a stamp plus a link,
 * that tapping one opens its address, and that showing a page logs a report under the analytics
 * tag. It also checks that a feed that fails to parse leaves its page with only its ordinary
 * links. It reuses the reader-opening, waiting, tap and annotation helpers of the menu and link
 * tests. The app's log is read through Robolectric's ShadowLog, which is cleared so new reports
 * can be told from old ones.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.atex;

import static com.sollario.android.reader.framework.activities.tabs.reader.PS_LinkLoaderTest.annots;
import static com.sollario.android.reader.framework.activities.tabs.reader.PS_LinkLoaderTest.tap;
import static com.sollario.android.reader.framework.activities.tabs.reader.PS_LinkLoaderTest.viewed;
import static com.sollario.android.reader.framework.activities.tabs.reader.PS_ReaderMenuTest.until;
import static org.junit.Assert.*;

import android.app.TabActivity;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.archive.PS_ArchiveTab;
import com.sollario.android.reader.framework.activities.tabs.reader.PS_ReaderMenuTest;
import com.sollario.android.reader.framework.activities.tabs.reader.PS_Reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import stubs.host.Host;
import stubs.server.StubServer;

/** Atex objects get a stamp and a link on their page and are reported when shown. */
@RunWith(stubs.host.HostRunner.class)
public class PS_AtexLoaderTest {

    /**
     * The report expected for page 1's video object: its kind, page number and address.
     */
    static final String VIDEO = "Atex / OVIDEO / 1: http://www.example.org/video/bridge";

    @After
    public void tearDown() {
        StubServer.reset();
        StubServer.start();
    }

    /** What the app's analytics logged for atex objects (application.atexObjectServed). */
    static List<String> served() {
        List<String> served = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PS_GoogleAnalytics")) {
            // Only messages with an atex report after a bracketed prefix count.
            if (item.msg.contains("] Atex / ")) {
                // Keeps what follows the first "] ", so a line "[x] Atex / ..." yields "Atex /
                // ...".
                served.add(item.msg.substring(item.msg.indexOf("] ") + 2));
            }
        }
        return served;
    }

    @Test
    public void objectsOfTheFirstPageShownAreStampedLinkedAndReported() throws Exception {
        PS_Reader reader = PS_ReaderMenuTest.open();
        // mp-20261212 p1: an OVIDEO at x 10-50 %, y 55-80 %
        assertTrue("page 1 objects", until(() -> annots(reader, 1).equals(Arrays.asList("Stamp", "Link http://www.example.org/video/bridge"))
                && served().contains(VIDEO)));
        // 30 % across and 70 % down lies inside the video object's box.
        tap(reader, 30, 70);
        assertEquals("http://www.example.org/video/bridge", viewed());
        // Cleared so the next wait sees only reports made after turning the page.
        ShadowLog.clear();
        reader.goNext(null);
        // A fresh report must appear after the clear, so page 1 is reported again when it shows
        // alongside page 2.
        assertTrue("page 1, shown with page 2, reported again", until(() -> served().contains(VIDEO)));

        // Read again: the edition opens on the page read last, p2 (an OLINK and an OGALLERY)
        ShadowLog.clear();
        // The reader runs inside the tab host, so its parent is the tab activity.
        TabActivity tabs = (TabActivity) reader.getParent();
        tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
        Host.step();
        ((PS_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB)).read(null);
        TextView text = (TextView) reader.findViewById(R.id.reader_pagenumber);
        // Reading again resumes at page 2, where the link and the gallery objects each add a link
        // and both get reported.
        assertTrue("page 2 objects", until(() -> text.getText().toString().equals("2 / 6")
                && annots(reader, 2).containsAll(Arrays.asList("Link http://www.example.org/library", "Link http://www.example.org/gallery/library"))
                && served().containsAll(Arrays.asList("Atex / OLINK / 2: http://www.example.org/library",
                "Atex / OGALLERY / 2: http://www.example.org/gallery/library"))));
        // containsAll ignores counts, so the stamp count is checked separately.
        assertEquals("two stamps on page 2", 2, Collections.frequency(annots(reader, 2), "Stamp"));
    }

    /**
     * Counts the log lines saying page pnum's feed was downloaded; each fetch adds one.
     */
    static int feeds(int pnum) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Atex")) {
            n += item.msg.equals("Downloaded atex page feed: " + pnum) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aFeedThatDoesNotParseLeavesItsPageWithoutObjects() throws Exception {
        // mp-20261212 p3's feed holds an object whose xpos is no number
        PS_Reader reader = PS_ReaderMenuTest.open();
        TextView text = (TextView) reader.findViewById(R.id.reader_pagenumber);
        reader.goNext(null);
        assertTrue(until(() -> text.getText().toString().equals("2 / 6")));
        reader.goNext(null);
        // The feed must have been fetched and the page's ordinary link must be present before the
        // count is taken.
        assertTrue("page 3, its link and feed", until(() -> text.getText().toString().equals("3 / 6") && feeds(3) > 0
                && annots(reader, 3).contains("Link http://www.example.org/weather")));
        // The count before leaving page 3; a higher count later shows page 3's feed was requested
        // again once page 4 showed.
        int fetched = feeds(3);
        reader.goNext(null);
        assertTrue("page 4 shown, page 3's feed asked again", until(() -> text.getText().toString().equals("4 / 6") && feeds(3) > fetched));
        // Still only the page's own link: the failed feed added no stamp or link.
        assertEquals("page 3 without objects", Arrays.asList("Link http://www.example.org/weather"), annots(reader, 3));
    }
}
