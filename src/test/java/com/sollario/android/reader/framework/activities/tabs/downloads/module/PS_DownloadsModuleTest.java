/*
 * Exercises the downloads tab as the archive, the reader and the tab host reach it, with one title
 * on the stub server. launch prepares the app, with or without a legacy grant, and waits for the
 * startup checks; downloadHeld presses Download while diverting the AsyncTasks it starts into a
 * list, so each test decides when a transfer runs. Rows are read back from the module's list view
 * as status strings, files are compared with a direct fetch from the stub server, and switching
 * the network off proves reading works from stored files. After each test the executor override is
 * cleared and the stub server reset and restarted.
 */
package com.sollario.android.reader.framework.activities.tabs.downloads.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.archive.PS_ArchiveTab;
import com.sollario.android.reader.framework.activities.tabs.reader.PS_Reader;
import com.sollario.android.reader.framework.activities.tabs.subs.dialogs.PS_SubscriptionDialog;
import com.sollario.android.reader.framework.core.PS_Application;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pdftron.PDF.PDFViewCtrl;
import stubs.host.Host;
import stubs.host.HostRunner;
import stubs.server.StubServer;

/** The downloads tab (editions and saved pages) as the archive, the reader and the tab host reach it. */
@RunWith(HostRunner.class)
public class PS_DownloadsModuleTest {

    /**
     * Guid of the edition under the first archive cover; the file-path and data-source checks all
     * use it.
     */
    private static final String EID = "mp-20261212";
    private PS_TabHostActivity tabs;
    private PS_Application app;

    @After
    public void tearDown() {
        // Clearing the override here keeps a click that failed mid-way in downloadHeld from
        // holding later tests' tasks.
        ShadowPausedAsyncTask.overrideExecutor(null);
        StubServer.reset();
        StubServer.start();
    }

    /** One title (so downloads is a tab of its own); legacy grant of that title when subscribed. */
    private void launch(boolean subscribed) {
        app = (PS_Application) RuntimeEnvironment.getApplication();
        StubServer.setSinglePublication(true);
        if (subscribed) {
            StubServer.registerLegacy(app.getPackageName(), null, "morningpost");
        }
        tabs = (PS_TabHostActivity) Host.launchToTabs();
        // Only progress dialogs are considered: access is known once none is showing, and only
        // then may buttons be pressed.
        assertTrue("subscriptions verified", Host.runUntil(() -> app.getSubscriptionManager() != null
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()), 20000));
    }

    private PS_ArchiveTab archive() {
        tabs.openArchiveTab();
        Host.step();
        return (PS_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB);
    }

    /** Presses Download on the archive's cover at that position; download tasks started are held for the test to run. */
    private List<Runnable> downloadHeld(int cover, int tasks) {
        List<Runnable> held = new ArrayList<Runnable>();
        // While the override is set, every AsyncTask the click starts goes into held instead of
        // running; it is cleared straight after so nothing else is held.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        PS_ArchiveTab archive = archive();
        ((AdapterView<?>) archive.findViewById(R.id.coverflow)).setSelection(cover);
        archive.findViewById(R.id.cover_download_button).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // tasks is how many transfers the click must start, 1 for a fresh download and 0 when it
        // only joins the queue.
        assertEquals("download tasks started", tasks, held.size());
        return held;
    }

    private PS_DownloadsModule module() {
        // The downloads tab's activity hosts the module as the first child of its content view.
        return (PS_DownloadsModule) ((ViewGroup) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.DOWNLOADS_TAB)
                .findViewById(android.R.id.content)).getChildAt(0);
    }

    private int rows() {
        PS_DownloadsModule m = module();
        // When the flipper shows child 0 the list is hidden, so the count is 0 whatever the list
        // view still holds.
        return ((ViewFlipper) m.findViewById(R.id.downloads_flipper)).getDisplayedChild() == 0 ? 0 : m.listView.getChildCount();
    }

    private View row() {
        assertTrue("a row", Host.runUntil(() -> rows() >= 1, 5000));
        return module().listView.getChildAt(0);
    }

    /** Read on the first row whose file is gone: the reader tells so, closes its progress and shows the archive. */
    private void readMissingFile() {
        row().findViewById(R.id.download_list_item_read_btn).performClick();
        assertTrue("error told", Host.runUntil(() -> "Error loading PDF".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(PS_TabHostActivity.ARCHIVE_TAB, tabs.getTabHost().getCurrentTabTag());
        assertTrue("progress closed", ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String status(View row) {
        // A row reads finished when its switcher shows child 1, and otherwise "status/button",
        // such as Downloading/Pause or Paused/Resume, from the status text and the pause button's
        // label.
        return ((ViewFlipper) row.findViewById(R.id.downloads_list_switcher)).getDisplayedChild() == 1 ? "finished"
                : text(row, R.id.download_list_item_status) + "/" + text(row, R.id.download_list_item_pause_button);
    }

    private void waitStatus(String expected) {
        // The wait's result is ignored, so on a timeout the assertion after it reports the status
        // actually shown.
        Host.runUntil(() -> rows() == 1 && expected.equals(status(module().listView.getChildAt(0))), 20000);
        assertEquals(expected, status(row()));
    }

    /** Clicks the row's button and Yes in the confirmation it opens. */
    private void confirm(int button, String message) {
        row().findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.step();
    }

    private void networkOff() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network becomes the active network, so later reads must use files
        // already on disk.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the looper with the clock moving until the reader shows the page text. */
    private PS_Reader readerShowing(String pageText) {
        PS_Reader reader = (PS_Reader) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
        // Each poll moves the main looper clock on by 200 ms so work the reader posts with a delay
        // can run.
        Host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return pageText.equals(text(reader.getWindow().getDecorView(), R.id.reader_pagenumber));
        }, 20000);
        assertEquals(pageText, text(reader.getWindow().getDecorView(), R.id.reader_pagenumber));
        return reader;
    }

    private static int docPages(PS_Reader reader) throws Exception {
        // The page count comes from the document loaded into the PDF view, the first child of the
        // reader's pdf container, not from the page label.
        return ((PDFViewCtrl) ((ViewGroup) reader.findViewById(R.id.pdfcontainer)).getChildAt(0)).getDoc().getPageCount();
    }

    private static byte[] straightDownload() throws Exception {
        // Fetches the whole edition PDF in one request, giving the bytes a finished download must
        // match.
        try (InputStream in = new URL("http://edition.reader-service.example/get_pdf.aspx?eid=" + EID).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadShowsProgressThenFinishedRowAndReadsOffline() throws Exception {
        launch(true);
        // Holding the first transfer keeps its row at Downloading while a second edition is added.
        List<Runnable> held = downloadHeld(0, 1);
        assertEquals("Edition added to the download queue", ShadowToast.getTextOfLatestToast());
        assertEquals("downloads tab opened", PS_TabHostActivity.DOWNLOADS_TAB, tabs.getTabHost().getCurrentTabTag());
        View row = row();
        assertEquals("12 December 2026", text(row, R.id.downloads_list_edition_name));
        assertEquals("Downloading/Pause", status(row));
        // Cover 1 starts no task because a transfer is already running, so its row waits as
        // Queued.
        downloadHeld(1, 0);
        assertTrue("second row", Host.runUntil(() -> rows() == 2, 5000));
        assertEquals("waits its turn", "Queued/Pause", status(module().listView.getChildAt(1)));
        // Running the held task on the thread pool lets the first transfer go ahead; the queued
        // edition then completes without another held task.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertTrue("both finished", Host.runUntil(() -> rows() == 2 && "finished".equals(status(module().listView.getChildAt(0)))
                && "finished".equals(status(module().listView.getChildAt(1))), 20000));
        assertArrayEquals("file", straightDownload(), Files.readAllBytes(new File(app.getFullEditionPath(EID)).toPath()));

        // With the network off, a six-page document in the reader proves it opened the stored
        // file.
        networkOff();
        row().findViewById(R.id.download_list_item_read_btn).performClick();
        Host.step();
        assertEquals(PS_TabHostActivity.READER_TAB, tabs.getTabHost().getCurrentTabTag());
        assertEquals("opened from its file", 6, docPages(readerShowing("1 / 6")));

        // Deleting only the file leaves the row in place, so Read now meets a missing file.
        new File(app.getFullEditionPath(EID)).delete();
        tabs.openDownloadsTab();
        Host.step();
        readMissingFile();
    }

    @Test
    public void pauseResumeCancelAndDelete() throws Exception {
        launch(true);
        downloadHeld(0, 1);
        row().findViewById(R.id.download_list_item_pause_button).performClick();
        waitStatus("Paused/Resume");
        assertFalse("nothing written while paused", new File(app.getFullEditionPath(EID)).exists());
        // Resume completes the download although the held task from the first press is never run,
        // so resuming starts its own transfer.
        row().findViewById(R.id.download_list_item_pause_button).performClick();
        waitStatus("finished");
        assertArrayEquals("same bytes as a straight download", straightDownload(),
                Files.readAllBytes(new File(app.getFullEditionPath(EID)).toPath()));

        confirm(R.id.download_list_delete_button, "Delete this edition?");
        assertTrue("row removed", Host.runUntil(() -> rows() == 0, 5000));
        assertFalse("file removed", new File(app.getFullEditionPath(EID)).exists());
        assertEquals("You have no saved editions", text(module(), R.id.ps_downloads_empty_text));

        // This download is held so it is still running when cancelled; the held task runs only
        // after the cancel, and must still leave no record and no file.
        List<Runnable> held = downloadHeld(0, 1);
        assertEquals("Downloading/Pause", status(row()));
        confirm(R.id.download_list_item_cancel_btn, "Cancel and delete this edition?");
        held.forEach(Runnable::run);
        Host.step();
        assertTrue("row removed", Host.runUntil(() -> rows() == 0, 5000));
        assertNull(app.getDownloadManager().getEditionDataSource().getEdition(EID));
        assertFalse("file removed", new File(app.getFullEditionPath(EID)).exists());
    }

    @Test
    public void savedPageReadsOfflineAsOnePageAndDeletes() throws Exception {
        launch(true);
        archive().findViewById(R.id.cover_read_button).performClick();
        Host.step();
        PS_Reader reader = readerShowing("1 / 6");
        // Save page is sent straight to the reader as a context menu item; the page is stored at
        // the path getPagePath gives for this edition and page 1.
        reader.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.ps_menu_item_save_page));
        assertEquals("Page added to your downloads", ShadowToast.getTextOfLatestToast());
        File page = new File(PS_Application.getPagePath(app, EID, 1));
        assertTrue("page file", page.exists());

        tabs.openDownloadsTabToPages();
        Host.step();
        View row = row();
        assertEquals("Page 1", text(row, R.id.downloads_list_edition_pages));
        networkOff();
        row.findViewById(R.id.download_list_item_read_btn).performClick();
        Host.step();
        // Read on a saved page opens a document of just that page, so the label reads 1 / 1.
        assertEquals("one-page document", 1, docPages(readerShowing("1 / 1")));

        // The page file is moved aside rather than deleted so it can be put back for the delete
        // check that follows.
        File aside = new File(page.getPath() + ".aside");
        page.renameTo(aside);
        tabs.openDownloadsTabToPages();
        Host.step();
        readMissingFile();
        aside.renameTo(page);

        tabs.openDownloadsTabToPages();
        Host.step();
        confirm(R.id.download_list_delete_button, "Delete this page?");
        assertTrue("row removed", Host.runUntil(() -> rows() == 0, 5000));
        assertFalse("file removed", page.exists());
        assertEquals("You have no saved pages", text(module(), R.id.ps_downloads_empty_text));
    }

    @Test
    public void withoutSubscriptionDownloadOpensSubscriptionDialogAndSavesNothing() {
        // launch(false) registers no grant, so the title is not readable through a subscription.
        launch(false);
        tabs.openDownloadsTab();
        Host.step();
        assertTrue(Host.runUntil(() -> "You have no saved editions".equals(text(module(), R.id.ps_downloads_empty_text)), 5000));
        tabs.openDownloadsTabToPages();
        assertTrue(Host.runUntil(() -> "You have no saved pages".equals(text(module(), R.id.ps_downloads_empty_text)), 5000));

        archive().findViewById(R.id.cover_download_button).performClick();
        Host.step();
        assertTrue("subscription dialog", Host.started.stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(PS_SubscriptionDialog.class.getName())));
        assertTrue("nothing saved", app.getDownloadManager().getEditionDataSource().getEditions().isEmpty());
        assertFalse(new File(app.getFullEditionPath(EID)).exists());
    }
}
