/*
 * Exercises the reader's menu dialogs: saving a page or the whole edition, sharing by mail or to
 * two social services, starting a search, and behaviour without keys or a network. The helpers
 * open and until are shared with the link and atex tests. open grants a legacy subscription on the
 * stub server, reads the archive's first edition and waits for page 1 of 6. menu walks the latest
 * AlertDialog's list by title, so each click relies on the previous click having put up its
 * submenu.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.archive.PS_ArchiveTab;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search.PS_SearchBox;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;

/** The reader's menu. */
@RunWith(stubs.host.HostRunner.class)
public class PS_ReaderMenuTest {

    /**
     * The share link expected in every share message, for page 1 of the first edition.
     */
    static final String LINK = "http://edition.reader-service.example/share.aspx?eid=mp-20261212&pnum=1";

    @After
    public void tearDown() {
        StubServer.reset();
        StubServer.start();
    }

    /** Steps until done holds, up to a minute (the machine may be busy). */
    public static boolean until(BooleanSupplier done) {
        // The sixty-second cap applies to every wait in the link, menu and atex tests that import
        // this helper.
        return Host.runUntil(done, 60000);
    }

    /** A legacy grant for Morning Post, then the archive's Read: the reader shows page 1 of mp-20261212. */
    public static PS_Reader open() {
        // Registered before the tabs launch, so the subscription check that runs after launch can
        // see the grant.
        StubServer.registerLegacy("com.sollario.android.reader.framework", null, "morningpost");
        TabActivity tabs = Host.launchToTabs();
        // Once no progress dialog is showing, the subscription check has finished; pressing Read
        // any earlier would race it.
        assertTrue("subscriptions verified", until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())));
        tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.ARCHIVE_TAB);
        Host.step();
        ((PS_ArchiveTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.ARCHIVE_TAB)).read(null);
        // The reader is its own tab activity, fetched from the tab host's local activity manager
        // after Read.
        PS_Reader reader = (PS_Reader) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.READER_TAB);
        // "1 / 6" is the label for page 1 of the six-page edition shown as single pages.
        assertTrue("page 1 shown", until(() -> "1 / 6".equals(((TextView) reader.findViewById(R.id.reader_pagenumber)).getText().toString())));
        return reader;
    }

    /** Opens the menu with its button and picks these items (a submenu shows its own list); the titles then listed. */
    static List<String> menu(PS_Reader reader, String... titles) {
        // Opening the menu shows an AlertDialog whose list holds the top-level titles.
        reader.openMenu(reader.menuButton);
        for (String title : titles) {
            Host.step();
            // Each title is looked up by position in the latest dialog's list, so a title that is
            // not listed gives index -1.
            shadowOf(list()).performItemClick(titles().indexOf(title));
        }
        // A last step lets the final click's dialog or action appear before the titles are read.
        Host.step();
        return titles();
    }

    private static ListView list() {
        // The latest dialog, so once a submenu opens this is the submenu's list.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // Reads the list again on every round; a latest dialog without a list gives an empty title
        // list.
        for (int i = 0; list() != null && i < list().getAdapter().getCount(); i++) {
            titles.add(list().getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private static Intent lastStarted() {
        // Throws if nothing has been started yet.
        return Host.started.get(Host.started.size() - 1);
    }

    @Test
    public void saveEditionAndPage() {
        PS_Reader reader = open();
        PS_EditionDataSource db = reader.application.getDownloadManager().getEditionDataSource();
        menu(reader, "Save", "Save page");
        assertEquals("Page added to your downloads", ShadowToast.getTextOfLatestToast());
        // Page rows are keyed by the edition id, an underscore and the page number.
        assertNotNull("page row", db.getPage("mp-20261212_1"));
        assertTrue("page file", new File(PS_Application.getPagePath(reader, "mp-20261212", 1)).exists());
        // Saving the same page a second time reports the duplicate instead of adding it again.
        menu(reader, "Save", "Save page");
        assertEquals("Page already in your downloads", ShadowToast.getTextOfLatestToast());
        menu(reader, "Save", "Save edition");
        assertEquals("Edition added to the download queue", ShadowToast.getTextOfLatestToast());
        // The edition row keeps the same display name that the share subject uses.
        assertEquals("12 December 2026", db.getEdition("mp-20261212").name);
    }

    @Test
    public void shareAndSearch() {
        PS_Reader reader = open();
        // Mail sharing starts a send intent typed for mail clients, with subject and body extras.
        menu(reader, "Share", "Email");
        Intent mail = lastStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Check out this e-edition: 12 December 2026", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Morning Post") && body.contains(LINK) && body.contains("Sent from the Reader app"));

        menu(reader, "Share", "Social page");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Facebook", shadowOf(dialog).getTitle());
        // Only the start of the message is fixed: the subject line, a newline, then the share
        // link.
        assertTrue("facebook post", shadowOf(dialog).getMessage().toString().startsWith("Check out this e-edition: 12 December 2026\n" + LINK));

        menu(reader, "Share", "Microblog");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Twitter", shadowOf(dialog).getTitle());
        // This message is checked exactly: subject, link and hashtag, joined by single spaces.
        assertEquals("Check out this e-edition: 12 December 2026 " + LINK + " #news", shadowOf(dialog).getMessage().toString());

        menu(reader, "Search");
        // Search starts the search box activity and passes the edition id as its extra.
        assertEquals(PS_SearchBox.class.getName(), lastStarted().getComponent().getClassName());
        assertEquals("mp-20261212", lastStarted().getStringExtra("eid"));
    }

    @Test
    public void offlineMessagesAndHiddenShareItems() {
        PS_Reader reader = open();
        // An empty key hides the first social item, so the share list drops from three titles to
        // two.
        reader.appSettings.facebookApiKey = "";
        assertEquals("no key: no Facebook item", Arrays.asList("Microblog", "Email"), menu(reader, "Share"));
        // Dismissed so the next menu call starts from the reader and not from the open submenu.
        ShadowDialog.getLatestDialog().dismiss();
        reader.appSettings.SHKTwitterSecret = "";
        assertEquals("no secret: no Twitter item", Arrays.asList("Email"), menu(reader, "Share"));
        ShadowDialog.getLatestDialog().dismiss();

        // With a null active network, the reader treats the device as offline.
        shadowOf((ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Counted before the offline actions, so the last check proves that neither search nor
        // mail started anything.
        int started = Host.started.size();
        menu(reader, "Search");
        assertEquals("Connection error: An internet connection is required to search this page.", ShadowToast.getTextOfLatestToast());
        menu(reader, "Share", "Email");
        assertEquals("No Internet: You can only read saved articles and downloads offline.", ShadowToast.getTextOfLatestToast());
        assertEquals("nothing started offline", started, Host.started.size());
    }
}
