/*
 * Checks that web addresses on a PDF page become link annotations and that a tap inside one starts
 * a view intent for that address. The static helpers are shared with the atex loader test. annots
 * reads annotations straight from the PDFBox page behind the viewer's Page. tap converts page
 * percentages to view pixels. viewed scans the intents the host recorded. After each test the stub
 * server is reset and started again, so the next test begins with a fresh server.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import static com.sollario.android.reader.framework.activities.tabs.reader.PS_ReaderMenuTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import stubs.host.Host;
import stubs.server.StubServer;

/** A page's web addresses become links; a tap there opens the address. */
@RunWith(stubs.host.HostRunner.class)
public class PS_LinkLoaderTest {

    @After
    public void tearDown() {
        // Reset comes before start, so registrations made by this test are gone before the server
        // serves the next test.
        StubServer.reset();
        StubServer.start();
    }

    /** Taps the viewer at a point of the page shown, in percentages of the page from its top left. */
    public static void tap(PS_Reader reader, double xp, double yp) throws Exception {
        PDFViewCtrl view = reader.mPDFView;
        Page page = view.getDoc().getPage(view.getCurrentPage());
        // Assumes the page is fitted whole and centred, with scale as the smaller axis ratio. For
        // a 600x800 page in a 1200x1200 view, scale is min(2, 1.5) = 1.5 and the page spans
        // 900x1200.
        double w = page.getPageWidth(), h = page.getPageHeight(), scale = Math.min(view.getWidth() / w, view.getHeight() / h);
        // Horizontal margin plus a percentage of the scaled width. In the example above, xp 50
        // gives (1200 - 900) / 2 + 900 * 0.5 = 600.
        float x = (float) ((view.getWidth() - w * scale) / 2 + w * scale * xp / 100);
        float y = (float) ((view.getHeight() - h * scale) / 2 + h * scale * yp / 100);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Moving the main looper's clock by 400 ms lets tap handling that was posted with a delay
        // run before the recorded intents are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Host.step();
    }

    /** The address of the last ACTION_VIEW the app started, or null. */
    public static String viewed() {
        // Walks backwards so the newest view intent wins; send intents and other actions are
        // skipped.
        for (int i = Host.started.size() - 1; i >= 0; i--) {
            if (Intent.ACTION_VIEW.equals(Host.started.get(i).getAction())) {
                return Host.started.get(i).getDataString();
            }
        }
        return null;
    }

    /** The annotations of page p of the open document (none while closed): "Link <address>" or the subtype ("Stamp"). */
    public static List<String> annots(PS_Reader reader, int p) {
        List<String> annots = new ArrayList<String>();
        try {
            PDFDoc doc = reader.mPDFView.getDoc();
            if (doc == null) {
                return annots;
            }
            // getPDPage is not public, so reflection reaches the PDFBox page wrapped by the
            // viewer's Page.
            Method pdPage = Page.class.getDeclaredMethod("getPDPage");
            pdPage.setAccessible(true);
            // The document lock is held while annotations are read and is released in finally,
            // even if the reflective call throws.
            doc.lock();
            try {
                for (PDAnnotation a : ((PDPage) pdPage.invoke(doc.getPage(p))).getAnnotations()) {
                    // Each link is cast to a URI action, so a link with another kind of action
                    // surfaces as the AssertionError below.
                    annots.add(a instanceof PDAnnotationLink ? "Link " + ((PDActionURI) ((PDAnnotationLink) a).getAction()).getURI() : a.getSubtype());
                }
            } finally {
                doc.unlock();
            }
        } catch (Exception e) {
            // Any reflection or document error fails the test instead of returning a partial list.
            throw new AssertionError(e);
        }
        return annots;
    }

    @Test
    public void tapOnAPageLinkOpensItsAddress() throws Exception {
        PS_Reader reader = PS_ReaderMenuTest.open();
        reader.goNext(null);
        // mp-20261212 p2: http://www.example.org/library-plans at x 32-75 %, y 17-20 % from the top
        assertTrue("page 2 and its link", until(() -> reader.mPDFView.getCurrentPage() == 2
                && annots(reader, 2).contains("Link http://www.example.org/library-plans")));
        // 40 % down is well below the link's band, so this tap must start nothing.
        tap(reader, 50, 40);
        assertNull("a tap off the links opens nothing", viewed());
        // 53 % across and 18.5 % down fall inside the link's box given above.
        tap(reader, 53, 18.5);
        assertEquals("http://www.example.org/library-plans", viewed());
        // Clearing the recorded intents makes the next check prove a fresh view intent, not the
        // earlier one.
        Host.started.clear();
        // A second tap near the box's right edge shows that links still work after the first link
        // tap.
        tap(reader, 74, 19.5);
        assertEquals("again, once the tools are back to panning", "http://www.example.org/library-plans", viewed());
    }
}
