package com.sollario.android.reader.framework.activities.tabs.reader.tools;

import android.view.MotionEvent;

import pdftron.PDF.Annot;
import pdftron.PDF.PDFViewCtrl;

/**
 * Supplies the tools PDFViewCtrl uses. LinkTool is the default; a tap on a link annotation moves
 * the view into e_link_action mode.
 */
public class PS_ToolManager implements PDFViewCtrl.ToolManager {
    public static final int e_link_action = 9;
    public static final int e_pan = 1;



    @Override
    public PDFViewCtrl.Tool createDefaultTool(PDFViewCtrl pdfView) {
        // LinkTool only runs onCreate here; tools built by createTool in LinkTool mode skip it.
        Tool newTool = new LinkTool(pdfView);
        newTool.onCreate();
        return newTool;
    }

    /**
     * Creates a new tool and sets the temporary member variables of the new tool from those of the previous tool.
     * The old tool is then closed.
     * @param toolMode the tool mode to create the tool
     * @param pdfView the pdfview
     * @param previousTool the previous tool, to persist its most recent values for selected annot, page number based on pt,
     *                     and pt for display.
     * @return the new tool for this tool mode
     */
    @Override
    public Tool createTool(int toolMode, PDFViewCtrl pdfView, PDFViewCtrl.Tool previousTool) {
        // create tool
        Tool newTool;
        if (toolMode == e_link_action){
            newTool = new LinkAction(pdfView);
        } else {
            newTool = new LinkTool(pdfView);
        }

        // copy over all the necessary member variables from the old tool to the newly created tool
        if (previousTool != null && previousTool instanceof PDFViewCtrl.Tool) {
            // Hands over the selected annotation, its box and page numbers so the new tool keeps
            // the current selection, then closes the old tool.
            Tool prevTool = (Tool) previousTool;
            newTool.mAnnot = prevTool.mAnnot;
            newTool.mAnnotBBox = prevTool.mAnnotBBox;
            newTool.mAnnotPageNum = prevTool.mAnnotPageNum;
            newTool.mShowPageNum = prevTool.mShowPageNum;
            prevTool.onClose();

            // Flagged only on a real mode change, so a tool recreated in the same mode is not
            // treated as newly switched.
            if (prevTool.getMode() != newTool.getMode()) {
                newTool.setJustCreatedFromAnotherTool();
            }
        }
        if (toolMode == e_link_action){
            newTool.onCreate();
        }

        return newTool;
    }

    private class LinkTool extends Tool {
        public static final int e_pan= 1;// Default tool mode
        public LinkTool(PDFViewCtrl pdfViewCtrl) {
            super(pdfViewCtrl);

            mPDFView.setBuiltInPageSlidingEnabled(true);
        }
        @Override
        public int getMode() {
            return e_pan;
        }


        @Override
        public void onDocumentDownloadEvent(final int type, final int pageNum, final int pagesDownloaded,
                                            final int pageCount, final String message) {}

        /**
         * Clears the previous selection first, so a tap that finds no valid annotation leaves
         * mAnnot null. The document stays locked while reading annotations and is always unlocked,
         * even when the lookup throws.
         */
        private void selectAnnot(int x, int y) {
            mAnnot = null;
            mAnnotPageNum = 0;
            mPDFView.cancelFindText();
            try {
                mPDFView.lockDoc(true);
                Annot annot = mPDFView.getAnnotationAt(x, y);
                if (annot != null && annot.isValid()) {
                    mAnnot = annot;
                    buildAnnotBBox();
                }
            } catch (Exception ex) {
            } finally {
                mPDFView.unlockDoc();
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // Adds 0.5 before truncating so the touch point rounds to the nearest pixel, e.g. 10.6
            // becomes 11.
            int tx = (int) (motionEvent.getX() + 0.5);
            int ty = (int) (motionEvent.getY() + 0.5);

            selectAnnot(tx, ty);// select an annotation in the annotation layer if one is found
            if (mAnnot != null) {
                try {
                    mPDFView.lockDoc(true);
                    if (mAnnot.getType() == Annot.e_Link){
                        // Asks for the switch to link action mode; the page number below is still
                        // recorded before the switch.
                        mNextToolMode = e_link_action;// switch to link action mode
                    }
                    mAnnotPageNum = mPDFView.getPageNumberFromClientPt(tx, ty);
                } catch (Exception ex) {
                } finally {
                    mPDFView.unlockDoc();
                }
            }

            mPDFView.invalidate();
            this.mJustSwitchedFromAnotherTool = false;
            // Returns false so the tap is not reported as consumed.
            return false;
        }
    }
}
