/*
 * Checks how PS_HttpRetrieverV2 falls back on its file cache with the constructor flags the app
 * uses for edition lists. cache writes a kept copy at the path generateFileName gives for a URL,
 * online swaps the shadowed active network in and out, and fetch runs one retriever to FINISHED
 * and returns what its listener heard, in order. With a non-empty kept copy, a failure, whether no
 * network or a 404, is reported first and the copy delivered after it; with no copy or an empty
 * one only the failure arrives. Every failure must be reported on the main looper.
 */
package com.sollario.httputils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/** Cache fallbacks of PS_HttpRetrieverV2 with the flags the app uses for edition lists. */
@RunWith(stubs.host.HostRunner.class)
public class PS_HttpRetrieverV2Test {

    private static final String LIST = "http://edition.reader-service.example/editions.aspx?pid=";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects listener output; fetch clears it before each run, and the copy-on-write list
     * accepts adds from any thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /** A retriever whose listener notes what it hears in the given list; failures must come on the UI thread, like results. */
    private PS_HttpRetrieverV2 retriever(String url, List<String> heard) {
        return new PS_HttpRetrieverV2(context, url, true, false, true, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
            public void finished(String response) { heard.add(response); }
            // A failure off the main looper gets a different prefix, so the equality checks below
            // fail on it.
            public void failed(DownloaderException e) { heard.add((Looper.myLooper() == Looper.getMainLooper() ? "failed " : "failed off the UI thread ") + e.getError()); }
            public void cancelled() { heard.add("cancelled"); }
        });
    }

    private List<String> fetch(String url) {
        events.clear();
        PS_HttpRetrieverV2 retriever = retriever(url, events);
        retriever.execute();
        // Waits until the task reports FINISHED, then hands back the shared events list itself, so
        // the next fetch clears what an earlier caller holds.
        assertTrue(Host.runUntil(() -> retriever.getStatus() == AsyncTask.Status.FINISHED, 20000));
        return events;
    }

    private void cache(String url, String text) throws Exception {
        File file = new File(PS_HttpRetrieverV2.generateFileName(context, url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The network active at test start, kept so online(true) can restore it.
     */
    private final NetworkInfo network = cm.getActiveNetworkInfo();

    private void online(boolean on) {
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    @Test
    public void offlineOrServerErrorGiveTheCachedCopy() throws Exception {
        cache(LIST + "morningpost", "<old/>\n");
        // Online, the server's listing replaces the kept old copy, which is why the offline fetch
        // below must return this fresh text and not the old one.
        String fresh = fetch(LIST + "morningpost").get(0);
        assertTrue("online the server's copy wins", fresh.contains("mp-20261212"));

        online(false);
        assertEquals("offline: the kept copy", Arrays.asList("failed NO_NETWORK", fresh), fetch(LIST + "morningpost"));
        online(true);

        cache(LIST + "nosuchtitle", "<publication/>\n");
        // The server answers 404 for nosuchtitle, and the kept copy still follows the failure.
        assertEquals("server error: the kept copy", Arrays.asList("failed REQUEST_404", "<publication/>\n"), fetch(LIST + "nosuchtitle"));
    }

    @Test
    public void withoutCacheOnlyTheFailure() throws Exception {
        online(false);
        assertEquals(Arrays.asList("failed NO_NETWORK"), fetch(LIST + "eveningnews"));
        cache(LIST + "eveningnews", "");
        // An empty kept copy counts as none, so only the failure is heard.
        assertEquals("an empty kept copy", Arrays.asList("failed NO_NETWORK"), fetch(LIST + "eveningnews"));
        online(true);
        assertEquals(Arrays.asList("failed REQUEST_404"), fetch(LIST + "nosuchtitle"));
    }

    @Test
    public void eachRetrieverTellsItsOwnListener() {
        List<String> other = new CopyOnWriteArrayList<String>();
        PS_HttpRetrieverV2 first = retriever(LIST + "nosuchtitle", events);
        PS_HttpRetrieverV2 second = retriever(LIST + "morningpost", other);
        // Both run at once; each must report only to the listener it was built with, so the 404
        // goes only to events and the listing only to other.
        first.execute();
        second.execute();
        assertTrue(Host.runUntil(() -> first.getStatus() == AsyncTask.Status.FINISHED && second.getStatus() == AsyncTask.Status.FINISHED, 20000));
        assertEquals(Arrays.asList("failed REQUEST_404"), events);
        assertEquals(1, other.size());
        assertTrue(other.get(0).contains("mp-20261212"));
    }
}
