package com.sollario.httputils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostRunner;

/** The resume rules: Range from 1024 bytes before the partial file's end, If-Range with the stored Last-Modified; a body of unknown size. */
@RunWith(HostRunner.class)
public class PS_ProgressDownloaderTest {

    /**
     * The eid value matches the PS_Download id used below. The "&anyrange=1" and "&chunked=1"
     * suffixes change how the stub server answers this same file.
     */
    private static final String URL = "http://edition.reader-service.example/get_pdf.aspx?eid=mp-20261211";
    private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "resume.pdf");

    /** A download of url into the test file, which holds the given bytes first (none: no file), with the stored Last-Modified. */
    private PS_ProgressDownloader downloader(String url, byte[] partial, String lastModified) throws Exception {
        // Each run starts from exactly the given state. With partial null there is no file on disk
        // at all.
        file.delete();
        if (partial != null) {
            Files.write(file.toPath(), partial);
        }
        PS_ProgressDownloader downloader = new PS_ProgressDownloader();
        downloader.set_download(new PS_Download("mp-20261211", url, file.getPath(), lastModified));
        downloader.set_target(url);
        downloader.set_filePath(file.getPath());
        return downloader;
    }

    private PS_Download download(byte[] partial, String lastModified) throws Exception {
        PS_ProgressDownloader downloader = downloader(URL, partial, lastModified);
        // doInBackground runs synchronously on the test thread, so the file is complete when it
        // returns.
        assertTrue("download succeeded", downloader.doInBackground());
        return downloader.get_download();
    }

    /** The first n bytes of the full file, with its first 10 bytes replaced by 'X' so a kept prefix shows. */
    private static byte[] marked(byte[] full, int n) {
        byte[] partial = Arrays.copyOf(full, n);
        // n must be at least 10. The run below that fails to resume overwrites these 'X' bytes
        // with the real ones.
        Arrays.fill(partial, 0, 10, (byte) 'X');
        return partial;
    }

    private byte[] saved() throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void resumeCompletesPartialFileUnlessChanged() throws Exception {
        // The reference copy is fetched straight from the server, before any download. Its
        // Last-Modified is what a resume must send to count as unchanged.
        HttpURLConnection c = (HttpURLConnection) new URL(URL).openConnection();
        byte[] full;
        try (InputStream in = c.getInputStream()) {
            full = in.readAllBytes();
        }
        String lastModified = c.getHeaderField("Last-Modified");
        // A partial of full.length - 600 bytes resumes from full.length - 1624. Over 2048 bytes,
        // that start is at least 425, well past the 10 marked bytes.
        assertTrue("test needs a file over 2 KB", full.length > 2048);

        // An empty stored Last-Modified stands for a download that never stored one.
        assertEquals("fresh download stores Last-Modified", lastModified, download(null, "").get_lastModified());
        assertArrayEquals("fresh download", full, saved());

        // Unchanged: only the range from 1024 bytes before the partial end is fetched; the prefix is kept.
        download(marked(full, full.length - 600), lastModified);
        byte[] resumed = saved();
        assertEquals("length", full.length, resumed.length);
        assertEquals("prefix kept", 'X', resumed[0]);
        // Compared from byte 10, since the first 10 bytes were marked.
        assertArrayEquals("rest completed", Arrays.copyOfRange(full, 10, full.length), Arrays.copyOfRange(resumed, 10, resumed.length));

        // A partial file under 1024 bytes resumes at its end.
        download(marked(full, 500), lastModified);
        assertEquals('X', saved()[0]);
        assertArrayEquals(Arrays.copyOfRange(full, 10, full.length), Arrays.copyOfRange(saved(), 10, full.length));

        // Changed Last-Modified: the server sends the whole file, which replaces the partial one.
        PS_Download changed = download(marked(full, full.length - 600), "Mon, 01 Jan 2001 00:00:00 GMT");
        assertArrayEquals("full download", full, saved());
        assertEquals("new Last-Modified stored", lastModified, changed.get_lastModified());

        // Changed, from a server that ignores If-Range: its range cannot complete the emptied file, so the run fails.
        assertFalse(downloader(URL + "&anyrange=1", marked(full, full.length - 600), "Mon, 01 Jan 2001 00:00:00 GMT").doInBackground());
        // A failed run leaves no file behind, not even the partial one.
        assertFalse(file.exists());
    }

    @Test
    public void unknownSizeIsReadToTheEnd() throws Exception {
        byte[] full;
        try (InputStream in = new URL(URL).openStream()) {
            full = in.readAllBytes();
        }
        List<Integer> progress = new ArrayList<Integer>();
        PS_ProgressDownloader downloader = downloader(URL + "&chunked=1", null, "");
        downloader.set_stepSize(0);
        downloader.setProgressListener(new PS_ProgressDownloader.ProgressListener() {
            public void updateProgress(Integer p) { progress.add(p); }
            public void finished() {}
            public void interupted() {}
        });
        assertTrue(downloader.doInBackground());
        // Runs the main looper so posted progress updates reach the list before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(full, saved());
        assertFalse(progress.isEmpty());
        // Every update is -1 when the body's size is unknown.
        assertEquals("progress unknown", Collections.nCopies(progress.size(), -1), progress);
    }
}
