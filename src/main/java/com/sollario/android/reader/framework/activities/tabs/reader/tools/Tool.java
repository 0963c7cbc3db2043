package com.sollario.android.reader.framework.activities.tabs.reader.tools;

import android.view.MotionEvent;

import pdftron.PDF.Annot;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Rect;

/**
 * Base of the reader's tools. Holds the selected annotation, its box and page, which PS_ToolManager
 * hands from one tool to the next; mNextToolMode asks the viewer for another tool.
 */
public abstract class Tool implements PDFViewCtrl.Tool {
    protected PDFViewCtrl mPDFView;
    protected Annot mAnnot;
    protected Rect mAnnotBBox;
    protected int mAnnotPageNum;
    protected int mShowPageNum;
    protected int mNextToolMode;
    protected boolean mJustSwitchedFromAnotherTool = false;

    public Tool(PDFViewCtrl pdfViewCtrl) {
        mPDFView = pdfViewCtrl;
        // Called from the constructor, so getMode must not depend on subclass fields. Until a tool
        // changes it, the next mode is the tool's own, which keeps it active.
        mNextToolMode = getMode();
    }

    public void onCreate() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public abstract int getMode();

    @Override
    public int getNextToolMode() {
        return mNextToolMode;
    }

    public void setJustCreatedFromAnotherTool() {
        mJustSwitchedFromAnotherTool = true;
    }

    /**
     * mAnnot must be set. mAnnotBBox is null when the box cannot be read, and users must check for
     * that.
     */
    protected void buildAnnotBBox() {
        try {
            mAnnotBBox = mAnnot.getRect();
        } catch (Exception e) {
            mAnnotBBox = null;
        }
    }

    @Override
    public void onDocumentDownloadEvent(int type, int pageNum, int pagesDownloaded, int pageCount, String message) {
    }

    /**
     * Returns false, so the tap is not consumed here.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }
}
