/*
 * Adds clickable web links to a PDF page the first time the viewer reports it ready. pageReady
 * starts one HTTP fetch per page, parse turns the XML reply into PageLink boxes, and addLinks
 * converts them to PDF coordinates and appends link annotations while the document is locked. The
 * set of requested pages only ever grows, so a page whose fetch or parse fails is not asked for
 * again.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.sollario.httputils.PS_HttpRetriever;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

/**
 * Fetches the links of each page once, when the page is ready, and puts a borderless link
 * annotation opening its address over each, as PS_AtexLoader does for its objects. Positions are
 * page percentages from the top left. Nothing happens after destroy().
 */
public class PS_LinkLoader {

    private static String SOURCE_URL = "http://edition.reader-service.example/get_links.aspx?eid=";

    private Context context;
    private String eid;
    private PDFViewCtrl viewCtrl;
    private PDFDoc doc;
    private int pageCount;
    private boolean isFinished = false;
    private HashSet<Integer> requestedPages = new HashSet<Integer>();

    public PS_LinkLoader(Context context, String eid, PDFViewCtrl viewCtrl, int pageCount) {
        this.context = context;
        this.eid = eid;
        this.viewCtrl = viewCtrl;
        this.doc = viewCtrl.getDoc();
        this.pageCount = pageCount;
    }

    public void pageReady(final int pnum) {
        // HashSet.add returns false for a page already present, so a repeat call for the same page
        // returns here; pages outside 1..pageCount never start a fetch.
        if (isFinished || pnum < 1 || pnum > pageCount || !requestedPages.add(pnum)) {
            return;
        }
        new PS_HttpRetriever(context, SOURCE_URL + eid + "&pnum=" + pnum, new PS_HttpRetriever.HttpRetrieverListener() {

            @Override
            public void finished(String text) {
                // Checked again here because the reply can arrive after destroy() has been called.
                if (!isFinished) {
                    try {
                        addLinks(pnum, parse(text));
                    } catch (Exception e) {
                        // Any parse or PDF error ends the work for this page; annotations appended
                        // before the failure stay on the page.
                        Log.e("Links", "Could not add the links of page " + pnum, e);
                    }
                }
            }

            @Override
            public void cancelled() {}
        }).execute();
    }

    private static class PageLink {
        String url;
        double xpos, ypos, width, height;
    }

    private static List<PageLink> parse(String text) throws Exception {
        List<PageLink> links = new ArrayList<PageLink>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(text));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Only link start tags count, and other elements and text are skipped. A missing or
            // non-numeric position attribute throws, which drops every link of that page.
            if (event == XmlPullParser.START_TAG && parser.getName().equals("link")) {
                PageLink link = new PageLink();
                link.url = parser.getAttributeValue(null, "url");
                link.xpos = Double.parseDouble(parser.getAttributeValue(null, "xpos"));
                link.ypos = Double.parseDouble(parser.getAttributeValue(null, "ypos"));
                link.width = Double.parseDouble(parser.getAttributeValue(null, "width"));
                link.height = Double.parseDouble(parser.getAttributeValue(null, "height"));
                links.add(link);
            }
        }
        return links;
    }

    private void addLinks(int pnum, List<PageLink> links) throws Exception {
        doc.lock();
        try {
            Page page = doc.getPage(pnum);
            double pageX = page.getPageWidth();
            double pageY = page.getPageHeight();
            for (PageLink link : links) {
                // PDF coordinates start at the bottom
                double absX1 = (pageX / 100.0) * link.xpos;
                // Example: on a 600 by 800 page, xpos 10, ypos 20, width 30 and height 5 give
                // absX1 = 60 and absY1 = 8 * (100 - 25) = 600, so the box runs from 60,600 to
                // 240,640 and its top lies 20% below the page top.
                double absY1 = (pageY / 100.0) * (100.0 - (link.ypos + link.height));
                Rect rect = new Rect(absX1, absY1, absX1 + (pageX / 100.0) * link.width, absY1 + (pageY / 100.0) * link.height);

                Link linkAnnot = Link.create(doc, rect, Action.createURI(doc, link.url));
                Annot.BorderStyle bs = linkAnnot.getBorderStyle();
                // A zero-width border keeps the link invisible over the page content.
                bs.setWidth(0.0);
                linkAnnot.setBorderStyle(bs);
                page.annotPushBack(linkAnnot);
            }
        } finally {
            doc.unlock();
        }
        viewCtrl.update();
    }

    public void destroy() {
        isFinished = true;
    }
}
