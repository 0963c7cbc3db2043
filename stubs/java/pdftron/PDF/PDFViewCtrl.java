// Stand-in for the PDF viewer SDK's view (pdftron.PDF.PDFViewCtrl). A placeholder, not a renderer: it keeps the
// document, the current page and the view modes, downloads for openURL, sends the page and download events, runs the
// tool manager's tools on taps and draws each shown page as a plain white sheet with its page number. The document
// work is done by Apache PDFBox (see PDFDoc).
package pdftron.PDF;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import pdftron.Common.PDFNetException;

public class PDFViewCtrl extends View {

    public interface PageChangeListener {
        void onPageChange(int oldPage, int newPage, int state);
    }

    public interface DocumentDownloadListener {
        void onDownloadEvent(int type, int pageNum, int pagesDownloaded, int pageCount, String message);
    }

    /** What the viewer calls on a tool. */
    public interface Tool {
        int getMode();
        int getNextToolMode();
        boolean onSingleTapConfirmed(MotionEvent e);
        void onDocumentDownloadEvent(int type, int pageNum, int pagesDownloaded, int pageCount, String message);
        void onClose();
    }

    public interface ToolManager {
        Tool createDefaultTool(PDFViewCtrl ctrl);
        Tool createTool(int mode, PDFViewCtrl ctrl, Tool current);
    }

    // page presentation mode showing the cover alone, then facing pages (2-3, 4-5, ...)
    private static final int FACING_COVER = 5;

    private PDFDoc mDoc;
    private int mPageCount;
    private int mCurrentPage;
    // counts opens and closes, so a download that finishes after its document was closed is dropped
    private int mOpenCount;
    private PageChangeListener mPageChangeListener;
    private DocumentDownloadListener mDownloadListener;
    private ToolManager mToolManager;
    private Tool mTool;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector mGestureDetector;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSheetPaint = new Paint();
    private int mBackgroundColor = Color.GRAY;

    // values only kept
    private int mPageViewMode;
    private int mPagePresentationMode = 1;
    private boolean mRightToLeft, mPageSliding, mAntiAliasing, mImageSmoothing, mCaching;
    private boolean mThumbEmbedded, mThumbRuntime, mThumbDiskCache;
    private int mThumbMaxSide;
    private String mThumbCachePath;
    private long mThumbCacheSize;
    private int mHSpacing, mVSpacing, mHPadding, mVPadding;
    private int mZoomRef;
    private double mZoomMin, mZoomMax;
    private int mSlidingSpeed, mSlidingDuration;

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSheetPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mTool != null) {
                    mTool.onSingleTapConfirmed(e);
                    switchTools();
                }
                return true;
            }
        });
    }

    private void switchTools() {
        while (mTool.getNextToolMode() != mTool.getMode()) {
            mTool = mToolManager.createTool(mTool.getNextToolMode(), this, mTool);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public void setToolManager(ToolManager toolManager) {
        mToolManager = toolManager;
        mTool = toolManager.createDefaultTool(this);
    }

    public void setPageChangeListener(PageChangeListener listener) {
        mPageChangeListener = listener;
    }

    public void setDocumentDownloadListener(DocumentDownloadListener listener) {
        mDownloadListener = listener;
    }

    /** Shows the document from its first page. */
    public void setDoc(PDFDoc doc) throws PDFNetException {
        mOpenCount++;
        mDoc = doc;
        mPageCount = doc.getPageCount();
        mCurrentPage = 0;
        changePage(1);
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    public void closeDoc() {
        mOpenCount++;
        if (mDoc != null) {
            try {
                mDoc.close();
            } catch (PDFNetException e) {
                e.printStackTrace();
            }
        }
        mDoc = null;
        mPageCount = 0;
        mCurrentPage = 0;
        invalidate();
    }

    /**
     * Downloads the PDF in the background to cacheFile, opens it and sends onDownloadEvent(0, pnum, ...) for each
     * page on the main thread; onDownloadEvent(5, 1, ...) when the download or the open fails.
     */
    public void openURL(final String url, final String cacheFile, String password) throws PDFNetException {
        // The password argument is not used, so an encrypted download would be opened without it;
        // the SDK passes the password on when it opens the document. The page events also come
        // only after the whole file is saved and opened, not as pages arrive.
        final int openCount = ++mOpenCount;
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        if (connection.getResponseCode() >= 400) {
                            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                        }
                        InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(cacheFile);
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                        out.close();
                        in.close();
                    } finally {
                        connection.disconnect();
                    }
                    return new PDFDoc(cacheFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (openCount != mOpenCount) {
                    if (result instanceof PDFDoc) {
                        try {
                            ((PDFDoc) result).close();
                        } catch (PDFNetException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
                if (!(result instanceof PDFDoc)) {
                    downloadEvent(5, 1, 0, 0, (String) result);
                    return;
                }
                try {
                    setDoc((PDFDoc) result);
                } catch (PDFNetException e) {
                    downloadEvent(5, 1, 0, 0, e.toString());
                    return;
                }
                int shown = mOpenCount;
                for (int pnum = 1; pnum <= mPageCount && shown == mOpenCount; pnum++) {
                    downloadEvent(0, pnum, pnum, mPageCount, "");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void downloadEvent(int type, int pnum, int pagesDownloaded, int pageCount, String message) {
        if (mTool != null) {
            mTool.onDocumentDownloadEvent(type, pnum, pagesDownloaded, pageCount, message);
        }
        if (mDownloadListener != null) {
            mDownloadListener.onDownloadEvent(type, pnum, pagesDownloaded, pageCount, message);
        }
    }

    public boolean isFinishedRendering(boolean visibleRegionOnly) {
        // This is true as soon as a document is set, because nothing is rendered here; the SDK
        // reports whether its rendering of the pages has finished.
        return mDoc != null;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    private boolean changePage(final int pnum) {
        if (mDoc == null || pnum < 1 || pnum > mPageCount || pnum == mCurrentPage) {
            return false;
        }
        final int old = mCurrentPage;
        final int openCount = mOpenCount;
        mCurrentPage = pnum;
        invalidate();
        // told on the main thread once the view has moved, as the page is shown
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (openCount == mOpenCount && mPageChangeListener != null) {
                    mPageChangeListener.onPageChange(old, pnum, 1);
                }
            }
        });
        return true;
    }

    public boolean gotoPage(int pnum) {
        return changePage(pnum);
    }

    public boolean setCurrentPage(int pnum) {
        return changePage(pnum);
    }

    public boolean gotoFirstPage() {
        return changePage(1);
    }

    public boolean gotoLastPage() {
        return changePage(mPageCount);
    }

    public boolean gotoNextPage() {
        if (mPagePresentationMode == FACING_COVER) {
            int left = spreadLeft();
            return changePage(left == 1 ? 2 : left + 2);
        }
        return changePage(mCurrentPage + 1);
    }

    public boolean gotoPreviousPage() {
        if (mPagePresentationMode == FACING_COVER) {
            return changePage(Math.max(1, spreadLeft() - 2));
        }
        return changePage(mCurrentPage - 1);
    }

    /** First page of the spread showing the current page in facing-cover mode. */
    private int spreadLeft() {
        return mCurrentPage <= 1 || mCurrentPage % 2 == 0 ? mCurrentPage : mCurrentPage - 1;
    }

    private int[] shownPages() {
        if (mDoc == null) {
            return new int[0];
        }
        if (mPagePresentationMode == FACING_COVER && mCurrentPage > 1) {
            int left = spreadLeft();
            return left < mPageCount ? new int[]{left, left + 1} : new int[]{left};
        }
        return new int[]{mCurrentPage};
    }

    /** Where each shown page sits in the view: side by side, scaled to fit, centred. */
    private RectF[] pageRects(int[] shown) {
        RectF[] rects = new RectF[shown.length];
        try {
            float totalWidth = 0, maxHeight = 0;
            for (int i = 0; i < shown.length; i++) {
                Page page = mDoc.getPage(shown[i]);
                rects[i] = new RectF(0, 0, (float) page.getPageWidth(), (float) page.getPageHeight());
                totalWidth += rects[i].width();
                maxHeight = Math.max(maxHeight, rects[i].height());
            }
            float scale = Math.min(getWidth() / totalWidth, getHeight() / maxHeight);
            float left = (getWidth() - totalWidth * scale) / 2;
            for (RectF r : rects) {
                float w = r.width() * scale, h = r.height() * scale;
                float top = (getHeight() - h) / 2;
                r.set(left, top, left + w, top + h);
                left += w;
            }
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
        return rects;
    }

    /** The page under a view point, or -1. */
    public int getPageNumberFromClientPt(double x, double y) {
        int[] shown = shownPages();
        RectF[] rects = pageRects(shown);
        for (int i = 0; i < shown.length; i++) {
            if (rects[i] != null && rects[i].contains((float) x, (float) y)) {
                return shown[i];
            }
        }
        return -1;
    }

    /** The topmost annotation under a view point, or null. */
    public Annot getAnnotationAt(int x, int y) throws PDFNetException {
        int[] shown = shownPages();
        RectF[] rects = pageRects(shown);
        for (int i = 0; i < shown.length; i++) {
            RectF r = rects[i];
            if (r != null && r.contains(x, y)) {
                PDPage page = mDoc.getPage(shown[i]).getPDPage();
                PDRectangle crop = page.getCropBox();
                float scale = r.width() / crop.getWidth();
                float px = crop.getLowerLeftX() + (x - r.left) / scale;
                float py = crop.getLowerLeftY() + (r.bottom - y) / scale;
                try {
                    List<PDAnnotation> annots = page.getAnnotations();
                    for (int a = annots.size() - 1; a >= 0; a--) {
                        if (annots.get(a).getRectangle().contains(px, py)) {
                            return new Annot(annots.get(a));
                        }
                    }
                } catch (IOException e) {
                    throw new PDFNetException(e);
                }
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mBackgroundColor);
        int[] shown = shownPages();
        RectF[] rects = pageRects(shown);
        for (int i = 0; i < shown.length; i++) {
            if (rects[i] != null) {
                canvas.drawRect(rects[i], mSheetPaint);
                mTextPaint.setTextSize(Math.max(12, rects[i].width() / 8));
                canvas.drawText(String.valueOf(shown[i]), rects[i].centerX(), rects[i].centerY(), mTextPaint);
            }
        }
    }

    /** Redraws after the document changed (may be called off the main thread). */
    public void update() {
        postInvalidate();
    }

    /**
     * The cancelThreads flag is ignored because this view has no rendering threads to cancel; only
     * the document lock is taken.
     */
    public void lockDoc(boolean cancelThreads) {
        if (mDoc != null) {
            try {
                mDoc.lock();
            } catch (PDFNetException e) {
                e.printStackTrace();
            }
        }
    }

    public void unlockDoc() {
        if (mDoc != null) {
            try {
                mDoc.unlock();
            } catch (PDFNetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This does nothing here, as this view has no text search to cancel.
     */
    public void cancelFindText() {
    }

    /**
     * The mode is stored but never read, so the drawing always fits the shown pages to the view,
     * whatever fit mode the SDK would apply.
     */
    public void setPageViewMode(int mode) {
        mPageViewMode = mode;
    }

    /**
     * Only the facing-cover mode (5) changes paging and drawing here; every other mode shows one
     * page at a time, unlike the SDK's continuous and facing layouts.
     */
    public void setPagePresentationMode(int mode) {
        mPagePresentationMode = mode;
        invalidate();
    }

    /**
     * The transparent flag is ignored, and the colour is always drawn opaque.
     */
    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        mBackgroundColor = Color.rgb(r, g, b);
        invalidate();
    }

    public void setRightToLeftLanguage(boolean rightToLeft) {
        mRightToLeft = rightToLeft;
    }

    public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean useDiskCache, int maxSideLength,
                                String cachePath, long maxCacheSize) {
        mThumbEmbedded = useEmbedded;
        mThumbRuntime = generateAtRuntime;
        mThumbDiskCache = useDiskCache;
        mThumbMaxSide = maxSideLength;
        mThumbCachePath = cachePath;
        mThumbCacheSize = maxCacheSize;
    }

    public void setPageSpacing(int horizontal, int vertical, int horizontalPadding, int verticalPadding) {
        mHSpacing = horizontal;
        mVSpacing = vertical;
        mHPadding = horizontalPadding;
        mVPadding = verticalPadding;
    }

    public void setZoomLimits(int referenceZoom, double min, double max) {
        mZoomRef = referenceZoom;
        mZoomMin = min;
        mZoomMax = max;
    }

    public void setBuiltInPageSlidingSpeed(int speed, int duration) {
        mSlidingSpeed = speed;
        mSlidingDuration = duration;
    }

    public void setBuiltInPageSlidingEnabled(boolean enabled) {
        mPageSliding = enabled;
    }

    public void setAntiAliasing(boolean enabled) {
        mAntiAliasing = enabled;
    }

    public void setImageSmoothing(boolean enabled) {
        mImageSmoothing = enabled;
    }

    public void setCaching(boolean enabled) {
        mCaching = enabled;
    }

    /**
     * This method and the next two do nothing here; in the SDK they pause rendering, resume it and
     * free cached page data.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void purgeMemory() {
    }

    public void destroy() {
        closeDoc();
        if (mTool != null) {
            mTool.onClose();
        }
    }
}
