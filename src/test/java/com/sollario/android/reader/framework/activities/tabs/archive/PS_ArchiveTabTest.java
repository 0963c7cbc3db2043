/*
 * Before each test the app is launched to the tab host and switched to the archive tab, and the
 * tab activity, its cover gallery and the application are kept in fields. The tests press the
 * archive's buttons and covers, then check the effect through the header text, the application's
 * selected edition, the current tab and the intents recorded in Host.started.
 */
package com.sollario.android.reader.framework.activities.tabs.archive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.picker.PS_Picker;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.subs.dialogs.PS_SubscriptionDialog;
import com.sollario.android.reader.framework.core.PS_Application;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/** The archive tab (covers, header, Read, List, Refresh, Download, supplements overlay). */
@RunWith(stubs.host.HostRunner.class)
public class PS_ArchiveTabTest {

    private TabActivity tabs;
    private PS_ArchiveTab tab;
    private Gallery covers;
    private PS_Application app;

    @Before
    public void openArchive() {
        tabs = Host.launchToTabs();
        tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
        Host.step();
        tab = (PS_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB);
        covers = (Gallery) tab.findViewById(R.id.coverflow);
        app = (PS_Application) RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the date shown above the covers, which follows the gallery's selection.
     */
    private String header() {
        return ((TextView) tab.findViewById(R.id.cover_flow_header)).getText().toString();
    }

    /**
     * Guid of the edition the application holds as selected; opening an edition from the archive
     * changes it.
     */
    private String selected() {
        return app.getSelectedEdition().editionguid;
    }

    @Test
    public void coversHeaderAndRefresh() {
        assertEquals("one cover per edition", 3, covers.getCount());
        assertEquals("12 December 2026", header());
        // A cover counts as loaded once its drawable no longer comes from the placeholder
        // resource; the child-count check covers a gallery that has not laid out any views yet.
        assertTrue("first cover loads", Host.runUntil(() -> covers.getChildCount() > 0 && shadowOf(((ImageView) covers.getChildAt(0)
                .findViewById(R.id.carousel_image)).getDrawable()).getCreatedFromResId() != R.drawable.placeholder, 20000));
        ImageView cover = (ImageView) covers.getChildAt(0).findViewById(R.id.carousel_image);
        // The loaded bitmap must be scaled so its height equals the image view's layout height.
        assertEquals("cover drawn at the cover height", cover.getLayoutParams().height,
                ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());

        covers.setSelection(1);
        Host.step();
        assertEquals("header follows the selection", "11 December 2026", header());

        // Keeping the old list reference proves that Refresh replaces it, and the next checks show
        // the tab then shares the selected publication's list.
        Object before = tab.editions;
        tab.findViewById(R.id.archive_refresh_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue("loading shown", progress.isShowing());
        assertTrue("refresh ends", Host.runUntil(() -> !progress.isShowing(), 20000));
        assertNotSame("edition list reloaded", before, tab.editions);
        assertSame(app.getSelectedPublication().editions, tab.editions);
        assertEquals(3, covers.getAdapter().getCount());
    }

    @Test
    public void withoutASelectedPublicationClosesCleanly() {
        // Index 99 matches no publication, so the bare archive tab started next has nothing to
        // show; it must still finish and be destroyed.
        app.selectedPublication = 99;
        Activity bare = Host.start(new Intent(app, PS_ArchiveTab.class));
        bare.finish();
        Host.step();
        assertTrue(bare.isDestroyed());
    }

    @Test
    public void listAndRead() {
        // The picker is opened twice: first it is closed with Back to show that dismissing it
        // opens nothing, then an item is chosen.
        tab.findViewById(R.id.cover_list_button).performClick();
        Host.step();
        PS_Picker closed = (PS_Picker) Host.top();
        closed.onBackPressed();
        Host.step();
        assertEquals("closed picker opens nothing", PS_TabHostActivity.ARCHIVE_TAB, tabs.getTabHost().getCurrentTabTag());

        tab.findViewById(R.id.cover_list_button).performClick();
        Host.step();
        PS_Picker picker = (PS_Picker) Host.top();
        assertEquals("List of editions", ((TextView) picker.findViewById(R.id.ps_picker_title)).getText().toString());
        ListView list = (ListView) picker.findViewById(R.id.picker_list);
        // Picker items are the edition dates in cover order, so position 1 is the 11 December
        // edition.
        assertEquals("11 December 2026", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        Host.step();
        assertEquals("choice opens that edition", "mp-20261211", selected());
        assertEquals(PS_TabHostActivity.READER_TAB, tabs.getTabHost().getCurrentTabTag());

        tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
        // Cover 2 is the third edition, mp-20261210; Read switches to the reader tab at once, with
        // no Host.step needed.
        covers.setSelection(2);
        Host.step();
        tab.findViewById(R.id.cover_read_button).performClick();
        assertEquals("Read opens the reader tab", PS_TabHostActivity.READER_TAB, tabs.getTabHost().getCurrentTabTag());
        assertEquals("mp-20261210", selected());
    }

    @Test
    public void downloadWithoutPurchaseOpensSubscriptionDialog() {
        // Waits until the subscription manager exists and reports billing availability, so
        // Download runs its purchase check.
        assertTrue("payments ready", Host.runUntil(() -> app.getSubscriptionManager() != null
                && app.getSubscriptionManager().isBillingAvailable() != null, 20000));
        tab.findViewById(R.id.cover_download_button).performClick();
        Host.step();
        // The dialog's intent carries the publication and edition guids as pguid and eguid, here
        // for the edition under the first cover.
        Intent dialog = Host.started.stream().filter(i -> i.getComponent().getClassName()
                .equals(PS_SubscriptionDialog.class.getName())).findFirst().orElseThrow(() -> new AssertionError("no subscription dialog"));
        assertEquals("morningpost", dialog.getStringExtra("pguid"));
        assertEquals("mp-20261212", dialog.getStringExtra("eguid"));
        assertNull("nothing queued", app.getDownloadManager().getEditionDataSource().getEdition("mp-20261212"));
    }

    @Test
    public void supplementsOverlay() {
        // Taps on covers 0 and 1 follow each other directly, so only the first may open the
        // supplements overlay.
        covers.performItemClick(null, 0, 0);
        covers.performItemClick(null, 1, 1);
        Host.step();
        PS_SupplementsOverlay overlay = Host.top(PS_SupplementsOverlay.class);
        assertEquals("a second tap within 300 ms is ignored", 1, Host.started.stream()
                .filter(i -> i.getComponent().getClassName().equals(PS_SupplementsOverlay.class.getName())).count());
        // The overlay receives the tapped cover's position as editionPos; -1 would mean the extra
        // is absent.
        assertEquals(0, overlay.getIntent().getIntExtra("editionPos", -1));
        ViewGroup scroller = (ViewGroup) overlay.findViewById(R.id.supplements_edition_scroller_container);
        assertEquals("one supplement", 1, scroller.getChildCount());
        scroller.getChildAt(0).findViewById(R.id.supplements_edition_supplement).performClick();
        Host.step();
        assertEquals("supplement opens", "mp-20261212-s", selected());

        tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
        // Moving the clock 300 ms past the earlier tap lets the next cover tap count again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        covers.performItemClick(null, 0, 0);
        Host.step();
        PS_SupplementsOverlay again = Host.top(PS_SupplementsOverlay.class);
        // Back closes the overlay without selecting anything, so the supplement chosen earlier
        // stays selected.
        again.onBackPressed();
        Host.step();
        assertEquals("back opens nothing", "mp-20261212-s", selected());
    }
}
