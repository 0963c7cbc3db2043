/*
 * A one-shot tool: all its work happens in onCreate, which reads the link's action while the
 * viewer's document is locked and then leaves the next mode set to pan.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.tools;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import pdftron.PDF.Action;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;

/**
 * Runs the selected link once it is created: a URI opens with ACTION_VIEW. Then hands back to the
 * pan tool.
 */
public class LinkAction extends Tool {

    public LinkAction(PDFViewCtrl pdfViewCtrl) {
        super(pdfViewCtrl);
    }

    @Override
    public int getMode() {
        return PS_ToolManager.e_link_action;
    }

    @Override
    public void onCreate() {
        if (mAnnot != null) {
            try {
                mPDFView.lockDoc(true);
                Action action = new Link(mAnnot).getAction();
                // Any other action type falls through with nothing done.
                if (action.getType() == Action.e_URI) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getURI()));
                    mPDFView.getContext().startActivity(intent);
                }
            } catch (Exception e) {
                Log.e("LinkAction", "Could not open link", e);
            } finally {
                mPDFView.unlockDoc();
            }
        }
        // Set on every path, including when there is no annotation or the lookup failed; without
        // it the mode would stay at link action, as the Tool constructor set it.
        mNextToolMode = PS_ToolManager.e_pan;
    }
}
