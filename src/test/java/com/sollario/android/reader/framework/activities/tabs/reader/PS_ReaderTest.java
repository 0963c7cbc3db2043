/*
 * Covers the reader's lifecycle and navigation: refused access, closing or rotating during its
 * delayed setup, page buttons in portrait and in landscape spreads, the remembered page, the
 * page-number, pages-grid and search dialogs, and the page label for odd and even page counts.
 * press launches the tabs and presses Read without moving the looper clock; read also steps once.
 * until moves the clock 50 ms per round, so posted delays run. press sets the tabs field that
 * reader() uses, so press must run first in each test.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.archive.PS_ArchiveTab;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pagenumber.PS_PageNumberDialog;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages.PS_PagesDialog;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search.PS_SearchBox;
import com.sollario.android.reader.framework.activities.tabs.subs.dialogs.PS_SubscriptionDialog;
import com.sollario.android.reader.framework.core.PS_Application;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.host.HostRunner;
import stubs.server.StubServer;

@RunWith(HostRunner.class)
public class PS_ReaderTest {

    /**
     * Set by press; JUnit makes a new instance for each test, so this field never carries over
     * between tests.
     */
    private PS_TabHostActivity tabs;

    @After
    public void tearDown() {
        StubServer.reset();
        StubServer.start();
    }

    /** Launches to the tab host (after the legacy check granted the morning title when granted), waits for the
     *  subscription check, then presses Read on the archive's first edition (mp-20261212, 6 pages). */
    private PS_Reader read(boolean granted) {
        press(granted);
        Host.step();
        return reader();
    }

    /** As read, but the looper's clock stays put: the reader's delayed setup has not run yet. */
    private void press(boolean granted) {
        PS_Application app = (PS_Application) RuntimeEnvironment.getApplication();
        if (granted) {
            // Without this grant the edition is refused, which the refused-access test relies on.
            StubServer.registerLegacy(app.getPackageName(), null, "morningpost");
        }
        tabs = (PS_TabHostActivity) Host.launchToTabs();
        // Waits until the subscription manager exists and no progress dialog is showing; only then
        // is pressing Read meaningful.
        assertTrue("subscriptions verified", Host.runUntil(() -> app.getSubscriptionManager() != null
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 20000));
        tabs.openArchiveTab();
        Host.step();
        ((PS_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB)).read(null);
    }

    /** Runs until done, letting the main looper's clock move on so delayed work runs. */
    private static boolean until(BooleanSupplier done) {
        return Host.runUntil(() -> {
            // Each round moves the clock 50 ms, so work posted with a delay, such as the reader's
            // setup, gets its turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        }, 20000);
    }

    private PS_Reader reader() {
        return (PS_Reader) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
    }

    private static String pageText(PS_Reader reader) {
        return ((TextView) reader.findViewById(R.id.reader_pagenumber)).getText().toString();
    }

    private static void waitText(PS_Reader reader, String text) {
        until(() -> text.equals(pageText(reader)));
        // Asserting after the wait reports the actual label on a timeout instead of a bare false.
        assertEquals(text, pageText(reader));
    }

    private static int icon(PS_Reader reader) {
        // Robolectric records which drawable resource created the image, so the mode icon can be
        // compared by resource id.
        return shadowOf(((ImageView) reader.findViewById(R.id.iv_dps)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // idle runs only work that is already due and does not move the clock, so the button
        // actions must update the label without delay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog the reader started for a result, launched by the host. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T dialog(Class<T> type) {
        // The host is expected to put the dialog on top once the reader starts it for a result.
        assertTrue(type.getSimpleName() + " opened", until(() -> type.isInstance(Host.top())));
        return (T) Host.top();
    }

    /** The finished dialog's result goes back to the reader through the host. */
    private static void deliver(Activity dialog) {
        // The dialog must have called finish itself; the step then carries its result back to the
        // reader.
        assertTrue("dialog finished", dialog.isFinishing());
        Host.step();
    }

    @Test
    public void refusedAccessOpensSubscriptionDialogAndGoesBack() {
        PS_Reader reader = read(false);
        // With no grant, the reader opens the subscription dialog and passes the publication and
        // edition ids.
        assertTrue("subscription dialog", until(() -> Host.top() instanceof PS_SubscriptionDialog));
        Intent intent = Host.top().getIntent();
        assertEquals("morningpost", intent.getStringExtra("pguid"));
        assertEquals("mp-20261212", intent.getStringExtra("eguid"));
        // The reader also leaves its tab, and its viewer never gets a document.
        assertTrue("back from the reader", until(() -> !PS_TabHostActivity.READER_TAB.equals(tabs.getTabHost().getCurrentTabTag())));
        assertNull("no edition opened", reader.mPDFView.getDoc());
    }

    @Test
    public void closedOrTurnedWithinTheFirstSecond() {
        press(true);
        PS_Reader closed = reader();
        // Destroyed before the clock moves, so the delayed setup is still pending; two seconds
        // later it must not have created the viewer.
        tabs.getLocalActivityManager().destroyActivity(PS_TabHostActivity.READER_TAB, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("no setup after destroy", closed.mPDFView);

        tabs.openArchiveTab();
        ((PS_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB)).read(null);
        PS_Reader reader = reader();
        // The rotation is delivered before the clock has moved, then 60 ms pass; the viewer built
        // by the pending setup must sit in the landscape layout's container.
        RuntimeEnvironment.setQualifiers("+land");
        reader.onConfigurationChanged(reader.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        waitText(reader, "1 / 6");
        assertSame("viewer in the new layout", reader.findViewById(R.id.pdfcontainer), reader.mPDFView.getParent());
    }

    @Test
    public void grantedEditionOpensNavigatesAndRemembersThePage() {
        PS_Reader reader = read(true);
        waitText(reader, "1 / 6");
        click(reader, R.id.reader_next_page);
        // The label updates as soon as the click is idled, with no wait.
        assertEquals("2 / 6", pageText(reader));
        click(reader, R.id.reader_last_page);
        assertEquals("6 / 6", pageText(reader));
        click(reader, R.id.reader_previous_page);
        assertEquals("5 / 6", pageText(reader));

        // turned to landscape: facing pages after the cover
        RuntimeEnvironment.setQualifiers("+land");
        reader.onConfigurationChanged(reader.getResources().getConfiguration());
        // From page 5 in portrait, landscape shows the spread that holds it, pages 4 and 5.
        waitText(reader, "4-5 / 6");
        click(reader, R.id.reader_first_page);
        assertEquals("1 / 6", pageText(reader));
        click(reader, R.id.reader_next_page);
        // After the single cover, spreads pair an even page with the next odd one: 1, 2-3, 4-5,
        // then 6 alone because there is no page 7.
        assertEquals("2-3 / 6", pageText(reader));
        click(reader, R.id.reader_next_page);
        assertEquals("4-5 / 6", pageText(reader));
        click(reader, R.id.reader_last_page);
        assertEquals("6 / 6", pageText(reader));
        click(reader, R.id.reader_previous_page);
        // Previous from the lone last page goes back a whole spread, to 4-5.
        assertEquals("4-5 / 6", pageText(reader));

        // single page: next moves by one page; double page again: by spread
        click(reader, R.id.reader_page_mode);
        assertEquals("icon offers double", R.drawable.ic_double_page, icon(reader));
        click(reader, R.id.reader_next_page);
        assertEquals(5, reader.mPDFView.getCurrentPage());
        click(reader, R.id.reader_page_mode);
        assertEquals("icon offers single", R.drawable.ic_single_page, icon(reader));
        click(reader, R.id.reader_first_page);
        click(reader, R.id.reader_next_page);
        click(reader, R.id.reader_next_page);
        // Back on double pages, first and then two nexts go 1, 2-3, 4-5; the viewer's current page
        // is the spread's left page, 4.
        assertEquals(4, reader.mPDFView.getCurrentPage());

        // reopened within two hours: the remembered page; after that: page 1
        tabs.openArchiveTab();
        Host.step();
        ((PS_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB)).read(null);
        // Pressing Read again unloads the open document at once, before it is loaded again.
        assertNull("edition unloaded", reader.mPDFView.getDoc());
        assertTrue("reopened", until(() -> reader.mPDFView.getDoc() != null));
        Host.step();
        // Reopened within the window, the reader restores the remembered page and its spread.
        assertEquals(4, reader.mPDFView.getCurrentPage());
        assertEquals("4-5 / 6", pageText(reader));
        tabs.openArchiveTab();
        Host.step();
        // The preferences file for this edition gets a stored timestamp of 1, which makes the
        // saved page look long expired, so the next Read starts at page 1.
        reader.getSharedPreferences("reader_ed_mp-20261212", Context.MODE_PRIVATE).edit()
                .putLong("edition_timestamp", 1).commit();
        ((PS_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB)).read(null);
        waitText(reader, "1 / 6");
    }

    @Test
    public void dialogsTakeTheReaderToTheirPage() {
        PS_Reader reader = read(true);
        waitText(reader, "1 / 6");

        // page number: out of range and empty keep the dialog, a valid number goes there
        click(reader, R.id.reader_pagenumber);
        PS_PageNumberDialog number = dialog(PS_PageNumberDialog.class);
        // The dialog shows the page count as its suffix.
        assertEquals("/ 6", ((TextView) number.findViewById(R.id.tv_page_count)).getText().toString());
        EditText et = (EditText) number.findViewById(R.id.et_page_num);
        // A number above the count, zero, an empty entry and a non-number each leave the dialog
        // open.
        for (String bad : new String[] {"7", "0", "", "x"}) {
            et.setText(bad);
            number.go(null);
            assertFalse("kept for '" + bad + "'", number.isFinishing());
        }
        et.setText("6");
        // A valid number finishes the dialog, and once delivered the reader shows page 6.
        number.go(null);
        deliver(number);
        assertEquals("6 / 6", pageText(reader));

        // pages grid: one cell per page, the third goes to page 3
        click(reader, R.id.ps_reader_pages_button);
        PS_PagesDialog pages = dialog(PS_PagesDialog.class);
        GridView grid = (GridView) pages.findViewById(R.id.ps_pages_grid);
        // One grid cell per page of the six-page edition; position 2 is the third page.
        assertEquals(6, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 0);
        deliver(pages);
        assertEquals("3 / 6", pageText(reader));

        // search: no hit shows the empty view, an empty term sends nothing, a hit goes to its page
        click(reader, R.id.ps_reader_search_btn);
        PS_SearchBox box = dialog(PS_SearchBox.class);
        EditText term = (EditText) box.findViewById(R.id.ps_search_text);
        ListView list = (ListView) box.findViewById(R.id.ps_search_results_lv);
        ViewFlipper flipper = (ViewFlipper) box.findViewById(R.id.ps_results_flipper);
        term.setText("zebra");
        box.search(null);
        assertTrue("answered", until(() -> list.getAdapter() != null));
        // No hits means an empty adapter, and the flipper switches to its second child, the empty
        // view.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(1, flipper.getDisplayedChild());
        // Kept so the empty-term search can be shown to open no new dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        term.setText("");
        box.search(null);
        assertSame("no search sent", last, ShadowDialog.getLatestDialog());
        term.setText("lighthouse");
        box.search(null);
        // An adapter from the previous search is already set, so the wait is on its count rather
        // than on an adapter appearing.
        assertTrue("hits", until(() -> list.getAdapter().getCount() > 0));
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        deliver(box);
        // The single hit for this term is on page 4.
        assertEquals("4 / 6", pageText(reader));
    }

    /** The page text for each viewer page: odd and even page counts, portrait and landscape. */
    @Test
    public void pageTextSpreadsAndParity() {
        PS_Reader reader = read(true);
        waitText(reader, "1 / 6");
        // Landscape labels put page 1 alone and start each later spread on an even page; an even
        // last page stands alone (6 of 6), while an odd last page closes a spread (4-5 of 5, 6-7
        // of 7).
        String[][] cases = {
                // pageCount, portrait, texts for viewer pages 1..pageCount
                {"6", "no", "1", "2-3", "2-3", "4-5", "4-5", "6"},
                {"5", "no", "1", "2-3", "2-3", "4-5", "4-5"},
                {"7", "no", "1", "2-3", "2-3", "4-5", "4-5", "6-7", "6-7"},
                {"5", "yes", "1", "2", "3", "4", "5"},
        };
        for (String[] c : cases) {
            // pageCount and portraitMode are set directly on the reader, and the label is driven
            // only through pageChange, with no new document.
            reader.pageCount = Integer.parseInt(c[0]);
            reader.portraitMode = c[1].equals("yes");
            for (int p = 1; p <= reader.pageCount; p++) {
                // pageChange with state 1 is the callback that updates the label for page p.
                reader.pageChange(0, p, 1);
                assertEquals("page " + p + " of " + c[0] + " portrait " + c[1], c[p + 1] + " / " + c[0], pageText(reader));
            }
        }
        // past the ends: clamped to the first and the last page
        reader.portraitMode = false;
        // Page 0 clamps to 1; below, page 9 of 5 clamps to 5 and shows as its spread 4-5.
        reader.pageChange(0, 0, 1);
        assertEquals("1 / 5", pageText(reader));
        reader.pageChange(0, 9, 1);
        assertEquals("4-5 / 5", pageText(reader));
        // a callback that is neither state 1 nor a reader navigation leaves the text
        reader.pageChange(0, 2, 0);
        assertEquals("4-5 / 5", pageText(reader));
    }
}
