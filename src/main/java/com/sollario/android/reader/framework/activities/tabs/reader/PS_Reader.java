/*
 * Shows one edition of a publication as a PDF inside a tab host, using a PDFNet PDFViewCtrl.
 * onCreate prepares the viewer and posts setupPDFView, which picks the edition and starting page
 * in getGUIDS and then calls start. start opens a single saved page when one is pending and the
 * device is offline; otherwise it opens a fully downloaded edition from disk or, once download
 * permission is granted, streams it through loadDynamic2 and openURL. After that, viewer callbacks
 * drive the reader: download events fill downloadFlags and feed the link and atex loaders, and
 * page-change events save the last page, work out the visible spread and update the page label and
 * tracking. editionFlag is set when the edition must be reopened and is consumed in onResume,
 * which closes the document and runs start again.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookWrapper;
import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.PS_FullPageAd;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.reader.atex.PS_AtexLoader;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pagenumber.PS_PageNumberDialog;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages.PS_PagesDialog;
import com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search.PS_SearchBox;
import com.sollario.android.reader.framework.activities.tabs.reader.tools.PS_ToolManager;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_CacheCleaner;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.misc.WebTrendsTracker;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_Misc;
import com.twitter.android.BitLyTask;
import com.twitter.android.TwitterWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;

/**
 * Runs as a child of a PS_TabHostActivity: getParent() is cast to that type for goBack,
 * openArchiveTab and accessDeniedFlag, so outside such a host those casts throw
 * ClassCastException.
 */
public class PS_Reader extends Activity {

    protected PDFViewCtrl mPDFView;
    /**
     * Set whenever the current edition must be reopened, by unloadCurrentEdition, by a denied
     * access and by cancelling the offline retry. onResume clears it and runs getGUIDS, closeDoc
     * and start again.
     */
    public boolean editionFlag = false;
    protected Context context;
    protected ProgressDialog progressDialog;
    protected PS_Application application;
    protected String editionGuid, publicationGuid;
    protected PS_Edition edition;
    protected PS_Publication publication;
    protected PS_AppSettings appSettings;
    protected boolean isDownloaded = false;
    protected FacebookWrapper facebookWrapper;
    protected PS_TabHostActivity tabHost;
    /**
     * Number of pages in the open document. doStart parses it from edition.pages, and
     * loadSinglePage forces it to 1. The loops over downloadFlags and the loaders run
     * 1..pageCount, and the page label shows it after the slash.
     */
    protected int pageCount = 0;
    /**
     * 1-based page to open first. getGUIDS sets it from the saved position or from
     * application.selectedPage, and loadDynamic2 waits for this page's download before it closes
     * the progress dialog.
     */
    protected int startingPage = 1;
    static final int SHARE_VIA_FACEBOOK = 1;
    static final int SHARE_VIA_TWITTER = 2;
    static final int SHARE_VIA_EMAIL = 3;
    static final int DOWNLOAD_EDITION = 4;
    static final int DOWNLOAD_PAGE = 5;
    /**
     * Last text written to the page label. setCurrentPageTv compares against it, so the tracking
     * calls fire only when the shown page range changes. It starts empty, so the first real label
     * is always tracked.
     */
    protected String oldPageText = "";
    /**
     * Stays -1 until onConfigurationChanged handles an orientation. -1 matches no Configuration
     * orientation value, so the first orientation change after creation is always processed.
     */
    protected int currentOrientation = -1;

    protected View leftSpinner, rightSpinner, centerSpinner;

    /**
     * Created in onCreate, so posted runnables run on the main thread. The delayed steps (setup,
     * loading, rendering polls and dialog dismissals) all go through it, and onDestroy drops
     * whatever is still pending.
     */
    private Handler handler;
    protected Button menuButton;

    private boolean debug = false;
    protected String publicationName = "";
    protected String publicationDate = "";

    /**
     * Page numbers of the current landscape spread and of the portrait page, kept by setPages. 0
     * means the slot shows no page, and showHideSpinners treats such a slot as nothing to wait
     * for.
     */
    private int leftPage = 1;
    private int rightPage = 1;
    private int centerPage = 1;

    /**
     * True while a single saved page is open instead of an edition. The context menu then drops
     * its save item.
     */
    protected boolean savedPageMode = false;

    private enum PAGE_STATE {
        NOT_LOADED, LOADING, DOWNLOADED, INSERTED
    }

    private ArrayList<Integer> displayedPages = new ArrayList<Integer>();
    /**
     * Maps each page number 1..pageCount to whether that page's data is present. For a downloaded
     * edition every entry is true. When streaming, every entry starts false and each page_finished
     * event sets one to true.
     */
    protected HashMap<Integer, Boolean> downloadFlags = new HashMap<Integer, Boolean>();
    /**
     * Cleared together with pageQueue on every closeDoc, so a reopened document starts without old
     * entries.
     */
    protected HashMap<Integer, PAGE_STATE> pages = new HashMap<Integer, PAGE_STATE>();

    protected ArrayList<Integer> pageQueue = new ArrayList<Integer>();

    boolean portraitMode = false;
    boolean singlePageMode = false;
    /**
     * Forces the next page-change callback to refresh the label, the loaders and the spread even
     * when the callback's state is not 1. It is set before each programmatic navigation and at the
     * start of a load, and cleared once the refresh has run.
     */
    protected boolean pageChange = false;
    private PS_LinkLoader linkLoader;
    private PS_AtexLoader atexLoader;

    /**
     * Maps a viewer page to the page the reader treats as current, clamped to 1..pageCount. In
     * landscape, an even page below pageCount moves to the next odd page, the right side of its
     * spread. With pageCount 20: landscape 4 gives 5, 5 stays 5, 25 gives 20 and 0 gives 1; in
     * portrait, 4 stays 4.
     */
    private int getCurrentPage(int pnum) {
        if (pnum < 1) {
            return 1;
        }
        int left = pnum;

        if (pnum >= pageCount) {
            return pageCount;
        } else if (pnum % 2 == 1) {
            left = 0;
        }

        return portraitMode || left == 0 ? pnum : pnum + 1;
    }

    /**
     * Window features must be requested before setContentView, which is why the no-title and
     * fullscreen requests come first. Viewer setup is posted one second later; until then mPDFView
     * exists but holds no document and is not in any layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Create a progress dialog to display while editions are downloading
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.str_loading));
        // Back or an outside touch can dismiss the dialog. The cancel listener is empty, so
        // cancelling only hides the dialog and loading carries on.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        application = (PS_Application) getApplication();
        appSettings = application.getAppSettingsManager().getAppSettings();

        tabHost = ((PS_TabHostActivity) getParent());

        // If the application is not initialized, the activity finishes at once and mPDFView stays
        // null. onPause, onLowMemory and onConfigurationChanged check for that null.
        if (!application.isInitialized) {
            finish();
        } else {
            context = this;
            try {
                // PDFNet has to be initialized before a PDFViewCtrl is built. A failure here is
                // only printed. onDestroy calls PDFNet.terminate to pair with this call.
                PDFNet.initialize(this, "PDFNET_LICENSE_KEY");
            } catch (PDFNetException e) {
                e.printStackTrace();
            }
            mPDFView = new PDFViewCtrl(this,null);

            // Only a case-insensitive "yes" switches the viewer to right-to-left page order; null
            // or any other value keeps the default order.
            if (appSettings.reverseReader != null && appSettings.reverseReader.equalsIgnoreCase("yes")) {
                mPDFView.setRightToLeftLanguage(true);
            }

            setContentView(R.layout.ps_reader);
            // initialize must follow setContentView because it looks up the search box and the
            // menu button in that layout.
            initialize();

            // Setup the PDFView object
            handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setupPDFView();
                }
            }, 1000);
        }

    }

    /**
     * Closes the document and sends the tab host back to its previous tab. Does nothing when the
     * viewer was never created.
     */
    protected void cancelPDF() {
        if (mPDFView != null) {
            closeDoc();
            ((PS_TabHostActivity) getParent()).goBack();
        }
    }

    /**
     * Runs once, from the delayed onCreate step. Orientation is applied first so that portraitMode
     * and the presentation mode are set before any page event. The viewer is then added to the
     * layout. getGUIDS has to come before start, because start and doStart read editionGuid,
     * publicationGuid and startingPage.
     */
    protected void setupPDFView() {
        setOrientation(getResources().getConfiguration().orientation);
        mPDFView.setupThumbnails(true, false, false, 0, "", 0);
        mPDFView.setPageSpacing(0, 3, 0, 0);
        mPDFView.setZoomLimits(2, 1.0, 4.0);
        mPDFView.setBuiltInPageSlidingSpeed(5000, 200);

        // Turn on antialiasing
        mPDFView.setAntiAliasing(true);

        // Turn on image smoothing
        mPDFView.setImageSmoothing(true);

        // Turn on caching
        mPDFView.setCaching(true);

        // Set a new instance of the PS_ToolManager as the current
        // ToolManager.
        PS_ToolManager tm = new PS_ToolManager();
        mPDFView.setToolManager(tm);

        ViewGroup container = (ViewGroup) findViewById(R.id.pdfcontainer);
        container.addView(mPDFView);

        getGUIDS();
        start();

        application.registerReaderTab(this);

        mPDFView.setClientBackgroundColor(255, 255, 255, false);

        try {
            Log.d("ReaderDebug", "PDF Version: " + PDFNet.getVersion());
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the document now and defers reopening: editionFlag makes the next onResume reread the
     * selected edition and start again.
     */
    public void unloadCurrentEdition() {
        closeDoc();
        editionFlag = true;
    }

    protected void initialize() {
        setTextListener();
        menuButton = (Button) findViewById(R.id.ps_reader_menu_btn);
        registerButton();
    }

    protected void registerButton() {
        registerForContextMenu(menuButton);
    }

    /**
     * Shows only the center spinner and the progress dialog; the side spinners are left as they
     * are.
     */
    private void showSpinners() {
        if (centerSpinner != null) {
            centerSpinner.setVisibility(View.VISIBLE);
        }

        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Reads the selected edition and its publication from the application, then picks
     * startingPage. With ps_remember_last_page on, a page saved by pageChange less than two hours
     * ago (2*60*60*1000 = 7,200,000 ms) wins. For example, page 12 saved 30 minutes ago gives 12,
     * but if it was saved 3 hours ago the result is application.selectedPage. A missing timestamp
     * reads as 0 and so counts as old.
     */
    protected void getGUIDS() {
        edition = application.getSelectedEdition();
        editionGuid = edition.editionguid;
        publicationGuid = edition.pubguid;
        publicationName = edition.pubName;
        publication = application.getPublication(publicationGuid);

        // Preferences are kept per edition, keyed by editionguid, and pageChange writes them on
        // every page event.
        SharedPreferences savedPrefs = getSharedPreferences("reader_ed_" + edition.editionguid, Context.MODE_PRIVATE);
        Long editionTime = savedPrefs.getLong("edition_timestamp", 0);

        if (getResources().getBoolean(R.bool.ps_remember_last_page)) {
            if ((System.currentTimeMillis() - editionTime) < (2 * 60 * 60 * 1000)) {
                startingPage = savedPrefs.getInt("edition_page", application.selectedPage);
            } else {
                startingPage = application.selectedPage;
            }
        } else {
            startingPage = application.selectedPage;
        }
    }

    /**
     * Empty here. doStart calls this and getPublication inside the delayed load, just before
     * edition is read, so an override can refresh edition or publication at that point.
     */
    protected void getEdition() {
    }

    protected void getPublication() {
    }

    /**
     * Chooses how to open the selected edition, after showing the progress dialog. A pending page
     * GUID is always consumed, but it leads to loadSinglePage only when the device is offline and
     * the local data source has that page. In every other case, including a null lookup, the
     * edition path runs. A local edition with download_state 4 opens directly; any other state
     * first asks the application for download permission.
     */
    protected void start() {

        if (progressDialog != null) {
            progressDialog.show();
        }
        savedPageMode = false;
        if (application.getSelectedPageGuid() != null) {
            String pageGuid = application.getSelectedPageGuid();
            application.setSelectedPageGuid(null);
            if (!application.isNetworkAvailable()) {
                PS_PageModel thisPage = application.getDownloadManager().getEditionDataSource().getPage(pageGuid);
                if (thisPage != null) {
                    loadSinglePage(thisPage);
                    return;
                }
            }
        }
        PS_EditionModel thisEdition = application.getDownloadManager().getEditionDataSource().getEdition(editionGuid);
        if (thisEdition != null && thisEdition.download_state == 4) {
            doStart();
        } else {

            // doStart runs only when access is granted. On denial, editionFlag is set so a later
            // onResume retries. After 100 ms the progress dialog is dismissed, the tab host's
            // accessDeniedFlag is set and the tab host goes back.
            application.requestDownloadPermission(this, publicationGuid, editionGuid, false, new PS_Misc.GetAccessListener() {

                @Override
                public void onAccessGranted() {
                    PS_Reader.this.doStart();
                }

                @Override
                public void onAccessDenied() {
                    PS_Reader.this.editionFlag = true;
                    application.accessDenied(PS_Reader.this, publicationGuid, editionGuid);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            if (PS_Reader.this.progressDialog != null) {
                                PS_Reader.this.progressDialog.dismiss();
                            }

                            PS_Reader.this.editionFlag = true;
                            PS_Reader.this.tabHost.accessDeniedFlag = true;
                            PS_Reader.this.tabHost.goBack();
                        }
                    }, 100);
                }

            });
        }
    }

    /**
     * Opens a single saved page as a one-page document. Links and overlays are off: both loaders
     * are destroyed and nulled, so later page events do not reach them. A load error is reported
     * through errorLoading().
     */
    private void loadSinglePage(PS_PageModel page) {
        try {
            if (linkLoader != null) {
                linkLoader.destroy();
            }
            if (atexLoader != null) {
                atexLoader.destroy();
            }
            linkLoader = null;
            atexLoader = null;
            ((TextView) findViewById(R.id.reader_pagenumber)).setText("1/1");
            // pageCount is forced to 1 so that the label, the loops and setPages treat the saved
            // page as a one-page document; savedPageMode also hides the save menu item.
            pageCount = 1;
            savedPageMode = true;
            // The file path is built from editionGuid and the saved page number. A missing file
            // ends in errorLoading, which switches to the archive tab.
            PDFDoc doc = new PDFDoc(new FileInputStream(PS_Application.getPagePath(this, editionGuid, page.page)));
            mPDFView.setDoc(doc);
            // The wait ends in renderingFinished, which hides the spinners; with linkLoader null
            // here, no page is passed on to a loader.
            waitForRendering();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errorLoading();
        } catch (PDFNetException e) {
            e.printStackTrace();
            errorLoading();
        } catch (IOException e) {
            e.printStackTrace();
            errorLoading();
        }
    }

    /**
     * Loads the edition after a 500 ms delay, while the full-page ad may open straight away.
     * Inside the delayed step, pageChange is set so the first page event refreshes the label,
     * pageCount comes from edition.pages, and the page-change listener is attached before any
     * document is set. Nothing loads when edition is null. Download state 4 opens the local full
     * file, while any other state or a missing record streams through loadDynamic2. Any exception
     * ends in errorLoading.
     */
    private void doStart() {

        showSpinners();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                pageChange = true;
                try {
                    getEdition();
                    getPublication();

                    if (edition != null) {
                        application.trackEdition(publicationGuid, editionGuid);
                        // edition.pages must be a numeric string. A parse failure is caught by the
                        // outer handler, which reports it through errorLoading().
                        pageCount = Integer.parseInt(edition.pages);
                        mPDFView.setPageChangeListener(new PDFViewCtrl.PageChangeListener() {

                            @Override
                            public void onPageChange(int oldPage, int newPage, int state) {
                                PS_Reader.this.pageChange(oldPage, newPage, state);
                            }
                        });

                        try {
                            PS_EditionModel thisEdition = application.getDownloadManager().getEditionDataSource().getEdition(editionGuid);
                            if (thisEdition != null) {
                                if (thisEdition.download_state == 4) {
                                    // It exists so load it

                                    for (int i = 1; i <= pageCount; i++) {
                                        downloadFlags.put(i, true);
                                    }

                                    isDownloaded = true;
                                    PDFDoc doc = new PDFDoc(new FileInputStream(application.getFullEditionPath(editionGuid)));
                                    mPDFView.setDoc(doc);
                                    // The viewer jumps to startingPage right after setDoc. The
                                    // loaders are created afterwards and sized by the pageCount
                                    // already parsed.
                                    mPDFView.gotoPage(startingPage);
                                    createLinkLoader();
                                    createAtexLoader();
                                    // atexLoader stays null when the ps_use_atex resource is off.
                                    if (atexLoader != null) {
                                        for (int i = 1; i <= pageCount; i++) {
                                            atexLoader.pageDownloaded(i);
                                        }
                                    }

                                    // The link loader receives its pages only when rendering
                                    // finishes, through renderingFinished.
                                    waitForRendering();
                                } else {
                                    loadDynamic2();
                                }
                            } else {
                                loadDynamic2();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            errorLoading();
                        } catch (PDFNetException e) {
                            e.printStackTrace();
                            errorLoading();
                        } catch (IOException e) {
                            e.printStackTrace();
                            errorLoading();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorLoading();
                }
            }
        }, 500);

        // The ad activity starts at once, while the edition load is still waiting out its 500 ms
        // delay. Tablets use the IPad settings and phones the plain ones. In both cases the URL
        // and the delay must be non-null and non-empty, and the delay string is parsed as an
        // integer for the timeDelay extra.
        if (application.isNetworkAvailable()) {
            if (application.isTab) {
                if (appSettings.IPadCustomAdvertSplash != null && appSettings.IPadSplashTime != null && !appSettings.IPadCustomAdvertSplash.equalsIgnoreCase("") && !appSettings.IPadSplashTime.equalsIgnoreCase("")) {
                    Intent fullPageAd = new Intent(this, PS_FullPageAd.class);
                    fullPageAd.putExtra("urlTarget", appSettings.IPadCustomAdvertSplash);
                    fullPageAd.putExtra("timeDelay", Integer.parseInt(appSettings.IPadSplashTime));

                    startActivity(fullPageAd);
                }
            } else if (appSettings.CustomAdvertSplash != null && appSettings.splashtime != null && !appSettings.CustomAdvertSplash.equalsIgnoreCase("") && !appSettings.splashtime.equalsIgnoreCase("")) {
                Intent fullPageAd = new Intent(this, PS_FullPageAd.class);
                fullPageAd.putExtra("urlTarget", appSettings.CustomAdvertSplash);
                fullPageAd.putExtra("timeDelay", Integer.parseInt(appSettings.splashtime));

                startActivity(fullPageAd);
            }
        }

    }

    /**
     * The search box is optional in the layout. Only the IME search action opens a search with the
     * typed text and reports the event as handled; other actions return false, so default handling
     * applies. initialize runs this again after each layout rebuild.
     */
    protected void setTextListener() {
        EditText et = (EditText) findViewById(R.id.ps_reader_search_box);
        if (et != null) {
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        openSearchStr(v.getText().toString());
                        handled = true;
                    }
                    return handled;
                }
            });
            setAdditionalSearchActions(et);
        }
    }

    /**
     * Empty hook, called with the search box only when the layout has one.
     */
    protected void setAdditionalSearchActions(EditText et) {}

    public void openArchive(View v) {
        PS_TabHostActivity parent = (PS_TabHostActivity) getParent();
        parent.openArchiveTab();
    }

    /**
     * Runs for every page event from the viewer. The new page and the current time are saved
     * first, so getGUIDS can restore the position within two hours. State -1 hides the spinners.
     * State 1, or a pending pageChange flag, runs the full refresh: getCurrentPage normalises the
     * page, the atex loader is told the page and, in double-page mode, the page before it, and
     * then the spread, the label and the flag are updated. Example in landscape with pageCount 20:
     * newPage 4 becomes current 5, the atex loader gets 5 and 4, and the label reads "4-5 / 20".
     */
    protected void pageChange(int old, int newPage, int state) {
        SharedPreferences savedPrefs = getSharedPreferences("reader_ed_" + edition.editionguid, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();
        editor.putInt("edition_page", newPage);
        editor.putLong("edition_timestamp", System.currentTimeMillis());
        editor.commit();
        if (state == -1) {
            hideSpinners();
        }

        if (state == 1 || pageChange) {
            int currentPage = getCurrentPage(newPage);
            if (atexLoader != null) {
                atexLoader.pageChange(currentPage);
                if (!singlePageMode) {
                    atexLoader.pageChange(currentPage - 1);
                }
            }
            setPages(currentPage);

            pageChange = false;

            setCurrentPageTv(currentPage);

            // In landscape single-page mode, the view mode is applied again after each handled
            // change, matching the value goSinglePage sets.
            if (!portraitMode && singlePageMode) {
                if (mPDFView != null) {
                    mPDFView.setPageViewMode(1);
                }
            }

        }
    }

    /**
     * Reopens through start, which checks the local download and permission again. getGUIDS is not
     * rerun, so the same edition and startingPage are used.
     */
    protected void reload() {
        closeDoc();
        start();
    }

    /**
     * Polls the viewer every 200 ms until isFinishedRendering reports true, then calls
     * renderingFinished once. The chain stops silently once the activity is finishing, which is
     * checked both before posting and when each poll runs.
     */
    private void waitForRendering() {
        if (!isFinishing()) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isFinishing()) {
                        if (mPDFView.isFinishedRendering(true)) {
                            renderingFinished();
                        } else {
                            waitForRendering();
                        }
                    }
                }
            }, 200);
        }
    }

    /**
     * Marks every page 1..pageCount ready for the link loader, which is null in saved-page mode,
     * then hides the spinners.
     */
    private void renderingFinished() {
        if (linkLoader != null) {
            for (int i = 1; i <= pageCount; i++) {
                linkLoader.pageReady(i);
            }
        }
        hideSpinners();
    }

    /**
     * Labels the viewer's own current page, without the normalisation that getCurrentPage applies.
     */
    protected void setCurrentPageTv() {
        setCurrentPageTv(mPDFView.getCurrentPage());
    }

    /**
     * Records which pages fill the spread around newPage. Page 1 stands alone on the right with
     * left set to 0. Otherwise an even number moves up to the next odd one, and the pair is (odd -
     * 1, odd). With pageCount 21, newPage 6 gives left 6 and right 7, and newPage 21 gives 20 and
     * 21. In portrait, centerPage is set to newPage.
     */
    private void setPages(int newPage) {
        if (portraitMode) {
            leftPage = 0;
            rightPage = 0;
            centerPage = newPage;
        } else {
            centerPage = 0;
        }

        // When pageCount is even, the last page stands alone on the left. For example, with
        // pageCount 20 and newPage 20, leftPage is 20.
        boolean evenPageCount = pageCount % 2 == 0 ? true : false;
        if (newPage == 1) {
            rightPage = newPage;
            leftPage = 0;
        } else if (newPage >= pageCount && evenPageCount) {
            leftPage = newPage;
        } else {
            if (isEven(newPage)) {
                newPage++;
            }

            leftPage = (newPage - 1);
            rightPage = (newPage);
        }
    }

    /**
     * Builds the label "range / pageCount" and tracks changes. Portrait mode, page 1 and the lone
     * last page of an even count show a single number; otherwise an even page is moved to its odd
     * partner and the pair is shown. In landscape with pageCount 20, page 6 gives "6-7 / 20", page
     * 7 also gives "6-7 / 20", and page 20 gives "20 / 20". With pageCount 21, page 21 gives
     * "20-21 / 21". Zero and negative pages are ignored.
     */
    private void setCurrentPageTv(int newPage) {
        if (newPage > 0) {
            TextView tvPageNum = ((TextView) findViewById(R.id.reader_pagenumber));
            // Same parity test as in setPages: it is true when pageCount is even.
            boolean evenPageCount = pageCount % 2 == 0 ? true : false;
            String newValue;
            if (portraitMode) {
                newValue = newPage + "";
            } else if (newPage == 1) {
                newValue = newPage + "";
            } else if (newPage >= pageCount && evenPageCount) {
                newValue = newPage + "";
            } else {
                if (isEven(newPage)) {
                    newPage++;
                }

                newValue = (newPage - 1) + "-" + newPage;
            }
            
            String newPageText = newValue + " / " + pageCount;
            
            if (tvPageNum != null) {
                // Both tracking calls run only when the text differs from the previous label and
                // edition is known, so repeated events for one spread are counted once.
                if (!oldPageText.equalsIgnoreCase(newPageText)) {
                    if (application != null && edition != null) {
                        trackPageChange(newValue);
                        application.trackPage(edition.name, newValue, isDownloaded);
                    }
                    tvPageNum.setText(newValue + " / " + pageCount);
                    oldPageText = newPageText;
                } else {
                    // Page unchanged, show the previous text again
                    tvPageNum.setText(oldPageText);
                }
            }
        }
    }

    /**
     * Overridable. Sends the shown page text to the page tracker under the edition name.
     */
    protected void trackPageChange(String newValue) {
        WebTrendsTracker.trackWebTrendsPageNumber(this, "Edition_Name", edition.name, "Paper", "Page_Viewed", newValue);
    }

    /**
     * All three spinners are hidden at once, while the progress dialog's dismissal is posted to
     * run 750 ms later.
     */
    private void hideSpinners() {
        if (centerSpinner != null) {
            centerSpinner.setVisibility(View.GONE);
        }
        if (leftSpinner != null) {
            leftSpinner.setVisibility(View.GONE);
        }
        if (rightSpinner != null) {
            rightSpinner.setVisibility(View.GONE);
        }

        if (progressDialog != null) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    PS_Reader.this.progressDialog.dismiss();
                }
            }, 750);
        }
    }

    /**
     * In portrait only the center spinner can show; in landscape only the left and right ones can.
     * A slot shows its spinner when it holds a page whose downloadFlags entry is false. The method
     * needs an entry for every nonzero page it reads, and doStart and loadDynamic2 fill those
     * entries for 1..pageCount.
     */
    private void showHideSpinners() {
        if (portraitMode) {
            if (leftSpinner != null) {
                leftSpinner.setVisibility(View.GONE);
            }
            if (rightSpinner != null) {
                rightSpinner.setVisibility(View.GONE);
            }
            if (centerPage == 0) {
                if (centerSpinner != null) {
                    centerSpinner.setVisibility(View.GONE);
                }
            } else if (downloadFlags.get(centerPage)) {
                if (centerSpinner != null) {
                    centerSpinner.setVisibility(View.GONE);
                }
            } else {
                if (centerSpinner != null) {
                    centerSpinner.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (centerSpinner != null) {
                centerSpinner.setVisibility(View.GONE);
            }
            if (leftPage == 0) {
                if (leftSpinner != null) {
                    leftSpinner.setVisibility(View.GONE);
                }
            } else if (downloadFlags.get(leftPage)) {
                if (leftSpinner != null) {
                    leftSpinner.setVisibility(View.GONE);
                }
            } else {
                if (leftSpinner != null) {
                    leftSpinner.setVisibility(View.VISIBLE);
                }
            }
            if (rightPage == 0) {
                if (rightSpinner != null) {
                    rightSpinner.setVisibility(View.GONE);
                }
            } else if (downloadFlags.get(rightPage)) {
                if (rightSpinner != null) {
                    rightSpinner.setVisibility(View.GONE);
                }
            } else {
                if (rightSpinner != null) {
                    rightSpinner.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Streams the edition from its URL instead of a local file. Every page starts as not
     * downloaded, and the listener reacts to two event types. A failure for a real page closes the
     * document and shows an alert; dismissing the alert opens the archive tab. Each finished page
     * creates the loaders if they are not there yet, sets its flag and is passed to both loaders.
     * When the finished page is startingPage, the label is set, the viewer jumps there and the
     * progress dialog closes 750 ms later.
     */
    private void loadDynamic2() {
        for (int i = 1; i <= pageCount; i++) {
            downloadFlags.put(i, false);
        }

        mPDFView.setDocumentDownloadListener(new PDFViewCtrl.DocumentDownloadListener() {

            @Override
            public void onDownloadEvent(int type, int pnum, int pagesDownloaded, int pagesTotal, String message) {
                if (type == 5 && pnum != 0) { // download failed

                    closeDoc();
                    progressDialog.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getResources().getString(R.string.str_the_edition_failed_to_load)).setCancelable(false)
                            .setNeutralButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            tabHost.openArchiveTab();
                        }
                    });
                    alert.show();
                }

                if (type == 0) { // page_finished

                    Log.i("ReaderPages", "DOWNLOAD PAGE");
                    createLinkLoader();
                    createAtexLoader();

                    // Only the starting page ends the wait, so the reader opens as soon as that
                    // page arrives while the rest keep streaming.
                    if (pnum == startingPage) {
                        setCurrentPageTv(pnum);
                        if (progressDialog != null) {

                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            }, 750);
                        }

                        mPDFView.setCurrentPage(startingPage);
                    }

                    downloadFlags.put(pnum, true);
                    if (linkLoader != null) {
                        linkLoader.pageReady(pnum);
                    }
                    if (atexLoader != null) {
                        atexLoader.pageDownloaded(pnum);
                    }
                }
            }
        });

        // The download listener is attached above, before openURL starts the download.
        String url = application.getFullPDFLocation(publication.guid, edition.editionguid);
        Log.d("ReaderDebug", "PDF url: " + url);
        openURL(url);
    }

    /**
     * Online, the viewer streams url into a cache file. By default this is the shared cache.pdf;
     * when the ps_use_cache string is "true", it is <editionguid>.pdf, one per edition. Any
     * exception is shown as a long, centered toast with its message. Offline, a non-cancelable
     * alert offers Retry, which calls openURL again with the same url, or Cancel, which dismisses
     * the progress dialog, sets editionFlag so the next onResume reloads, and returns to the
     * previous tab.
     */
    protected void openURL(final String url) {
        if (application.isNetworkAvailable()) {
            try {
                String use_cache = getResources().getString(R.string.ps_use_cache);
                String cacheFileName = context.getCacheDir() + "/cache.pdf";
                if (use_cache.equalsIgnoreCase("true")) {
                    cacheFileName = context.getCacheDir() + "/" + edition.editionguid + ".pdf";
                }
                mPDFView.openURL(url, cacheFileName, "");
            } catch (Exception e) {
                Toast t = Toast.makeText(mPDFView.getContext(), e.getMessage(), Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getResources().getString(R.string.str_no_network_available)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.str_retry), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            openURL(url);
                        }
                    }).setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            progressDialog.dismiss();
                            editionFlag = true;
                            dialog.cancel();
                            ((PS_TabHostActivity) getParent()).goBack();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Creates the link loader only once per document. closeDoc() destroys and clears it.
     */
    protected void createLinkLoader() {
        if (linkLoader == null) {
            linkLoader = new PS_LinkLoader(this, editionGuid, mPDFView, pageCount);
        }
    }

    /**
     * Does nothing unless the ps_use_atex boolean resource is true. Like createLinkLoader, it
     * builds a loader only when none exists, using the current edition and pageCount, so pageCount
     * must already be set.
     */
    protected void createAtexLoader() {
        if (getResources().getBoolean(R.bool.ps_use_atex)) {
            if (atexLoader == null) {
                atexLoader = new PS_AtexLoader(context, edition, mPDFView, pageCount);
            }
        }
    }

    /**
     * Shared end for a load failure: closes the progress dialog, shows a toast and switches to the
     * archive tab. The document is not closed here.
     */
    protected void errorLoading() {
        progressDialog.dismiss();
        Toast.makeText(context, "Error loading PDF", Toast.LENGTH_LONG).show();
        tabHost.openArchiveTab();
    }

    /**
     * Returns true whenever x % 2 is not 1. Zero counts as even. Java's remainder keeps the sign
     * of x, so a negative odd number gives -1 and also returns true.
     */
    private static boolean isEven(int x) {
        if (x % 2 == 1) {
            return false;
        }
        return true;
    }

    /**
     * Ignores startingPage and only finishes the activity.
     */
    protected void reboot(int startingPage) {
        finish();
    }

    /**
     * Forwards to the parent's back handling, as onBackPressed does; without a parent nothing
     * happens.
     */
    public void backClick(View v) {
        if (getParent() != null) {
            getParent().onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mPDFView != null) {
            mPDFView.pause();
        }
    }

    /**
     * Finishes if the application is no longer initialized. Otherwise it keeps the soft keyboard
     * hidden and resumes the viewer after a GC request. If editionFlag was set, it reloads:
     * getGUIDS rereads the edition and starting page, closeDoc clears the old document and
     * loaders, and start reopens. On first launch the flag is false, so the initial load comes
     * only from the delayed setupPDFView.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!application.isInitialized) {
            finish();
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (mPDFView != null) {
                System.gc();
                mPDFView.resume();
            }

            if (editionFlag) {
                editionFlag = false;
                resetText();
                getGUIDS();
                closeDoc();
                start();
            }
        }
    }

    /**
     * Empty hook, run in onResume before an edition reload.
     */
    protected void resetText() {}

    /**
     * Tears down everything tied to the open document. Both loaders are destroyed and nulled, so
     * createLinkLoader and createAtexLoader build fresh ones for the next document. The viewer
     * then closes its document, and the page state map and the queue are cleared. mPDFView is
     * dereferenced, so callers need a created viewer.
     */
    protected void closeDoc() {
        if (linkLoader != null) {
            linkLoader.destroy();
        }

        if (atexLoader != null) {
            atexLoader.destroy();
        }
        linkLoader = null;
        atexLoader = null;
        mPDFView.closeDoc();

        pages.clear();
        pageQueue.clear();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mPDFView != null) {
            mPDFView.purgeMemory();
        }
    }

    /**
     * Acts only when the orientation differs from the last one handled. After 50 ms the layout is
     * inflated again, which replaces every view, and initialize rewires the search box and menu
     * button. The same viewer instance moves from its old container into the new one, keeping its
     * document and page. setOrientation then switches the presentation mode and refreshes the
     * label.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (currentOrientation != newConfig.orientation) {
            if (mPDFView != null) {

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Before the delayed setup the viewer has no parent yet; setupPDFView
                        // then attaches it to the new layout.
                        ViewGroup container = (ViewGroup) mPDFView.getParent();
                        if (container != null) {
                            container.removeView(mPDFView);
                        }

                        setContentView(R.layout.ps_reader);
                        initialize();

                        ViewGroup newContainer = (ViewGroup) findViewById(R.id.pdfcontainer);
                        if (container != null) {
                            newContainer.addView(mPDFView);
                        }

                        setOrientation(newConfig.orientation);

                        currentOrientation = newConfig.orientation;

                    }
                }, 50);
            }
        }
    }

    /**
     * Switches to the mode opposite to singlePageMode. The toggle icon always shows the mode a tap
     * would switch to.
     */
    public void togglePageMode(View v) {
        if (singlePageMode) {
            goDoublePage();
        } else {
            goSinglePage();
        }
    }

    /**
     * Single-page mode sets view mode 1 and presentation mode 1, and raises the second
     * sliding-speed argument from 200 to 1000; goDoublePage restores 0, 5 and 200. Neither does
     * anything before the viewer exists.
     */
    private void goSinglePage() {
        if (mPDFView != null) {
            ImageView iv = (ImageView) findViewById(R.id.iv_dps);
            if (iv != null) {
                iv.setImageResource(R.drawable.ic_double_page);
            }

            mPDFView.setPageViewMode(1);
            mPDFView.setPagePresentationMode(1);
            singlePageMode = true;
            mPDFView.setBuiltInPageSlidingSpeed(5000, 1000);
        }
    }

    private void goDoublePage() {
        if (mPDFView != null) {

            ImageView iv = (ImageView) findViewById(R.id.iv_dps);
            if (iv != null) {
                iv.setImageResource(R.drawable.ic_single_page);
            }

            mPDFView.setPageViewMode(0);
            mPDFView.setPagePresentationMode(5);
            singlePageMode = false;
            mPDFView.setBuiltInPageSlidingSpeed(5000, 200);
        }
    }

    /**
     * Landscape uses the same presentation mode as double pages but leaves singlePageMode
     * unchanged. Portrait forces presentation mode 1, clears singlePageMode and resets the view
     * mode and sliding speed. Any other orientation value changes neither mode. In all cases the
     * page label is recomputed, because its format depends on portraitMode.
     */
    private void setOrientation(int orientation) {
        if (mPDFView != null) {
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                portraitMode = false;
                mPDFView.setPagePresentationMode(5);
            }else {
                if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitMode = true;
                    singlePageMode = false;
                    mPDFView.setPagePresentationMode(1);
                    mPDFView.setPageViewMode(0);
                    mPDFView.setBuiltInPageSlidingSpeed(5000, 200);
                }
            }
            setCurrentPageTv(mPDFView.getCurrentPage());
        }
    }

    public void quit(View v) {
        finish();
    }

    /**
     * Each navigation button sets pageChange first, so the viewer event that follows refreshes the
     * label and loaders whatever state it reports.
     */
    public void goFirst(View v) {
        pageChange = true;
        mPDFView.gotoFirstPage();
    }

    public void goBack(View v) {
        pageChange = true;
        mPDFView.gotoPreviousPage();
    }

    public void goNext(View v) {
        pageChange = true;
        mPDFView.gotoNextPage();
    }

    public void goLast(View v) {
        pageChange = true;
        mPDFView.gotoLastPage();
    }

    /**
     * A long click on a view registered with registerForContextMenu opens its context menu;
     * registerButton registers the menu button, so this shows ps_menu.
     */
    public void openMenu(View v) {
        v.performLongClick();
    }

    /**
     * Hides share entries whose credentials are empty strings: Facebook without an API key, and
     * Twitter unless both the consumer key and the secret are set. In saved-page mode the save
     * item is removed.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ps_menu, menu);

        if (appSettings.facebookApiKey.equals("")) {
            menu.findItem(R.id.ps_menu_item_share_facebook).setVisible(false);
        }

        if (appSettings.SHKTwitterConsumerKey.equals("") || appSettings.SHKTwitterSecret.equals("")) {
            menu.findItem(R.id.ps_menu_item_share_twitter).setVisible(false);
        }

        if (savedPageMode) {
            menu.removeItem(R.id.ps_menu_item_save);
        }
    }

    /**
     * Opens the context menu by long-clicking the menu button whenever the options menu is
     * prepared; the options menu itself is left to the superclass.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (menuButton != null) {
            menuButton.performLongClick();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes editionGuid and pageCount. The chosen page comes back through onActivityResult under
     * PAGES_RESULT_CODE, in the "pnum" extra.
     */
    public void openPagesDialog(View v) {
        Intent pagesDialogIntent = new Intent(context, PS_PagesDialog.class);
        pagesDialogIntent.putExtra("eid", editionGuid);
        pagesDialogIntent.putExtra("pageCount", pageCount);
        startActivityForResult(pagesDialogIntent, PS_PagesDialog.PAGES_RESULT_CODE);
    }

    public void openPageNumberDialog(View v) {
        Intent pageNumDialogIntent = new Intent(context, PS_PageNumberDialog.class);
        pageNumDialogIntent.putExtra("pageCount", pageCount);
        startActivityForResult(pageNumDialogIntent, PS_PageNumberDialog.RESULT_CODE);
    }

    /**
     * Saves the viewer's current page under the id "<editionguid>_<page>"; page 7 of an edition
     * with guid g is saved as "g_7". PDFNet errors are only printed.
     */
    protected void savePage() {
        int pageNum = mPDFView.getCurrentPage();
        try {
            application.getDownloadManager().savePage(mPDFView.getDoc().getPage(pageNum), (edition.editionguid + "_" + pageNum), edition.editionguid, edition.pubguid, pageNum, edition.name);
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }

    /**
     * The share strings are built before dispatch, for every item. Save edition, save page, pages
     * and the share submenu entry work offline; the share entry itself only returns true.
     * Facebook, email, Twitter and search need the network. Offline, search gets its own toast and
     * any other item gets a general one. Every path returns true.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        String appName = application.getPubName(publication);
        String description = application.getShareText(edition.name);
        String link = PS_Sollario.generateShareUrl(editionGuid, mPDFView.getCurrentPage());
        String emailBody = application.getEmailBody(appName, edition.name, link);
        String thumb = "http://edition.example/get_image.aspx?h=200&eid=" + editionGuid;

        int itemId = item.getItemId();

        // Handle item selection
        if (itemId == R.id.ps_menu_item_save_edition) {
            application.getDownloadManager().downloadEdition(edition, context);
            return true;
        } else if (itemId == R.id.ps_menu_item_save_page) {
            savePage();
            return true;
        } else if (itemId == R.id.ps_menu_item_pages) {
            openPagesDialog(null);
            return true;
        } else if (itemId == R.id.ps_menu_item_share) {
            return true;
        }

        if (application.isNetworkAvailable()) {
            if (itemId == R.id.ps_menu_item_share_facebook) {
                application.trackFacebookShare(publicationGuid, editionGuid, mPDFView.getCurrentPage());

                // The wrapper is created once and kept, because onActivityResult forwards
                // unmatched results to it. When isKindle reports true, the caption uses the
                // alternative wording.
                if (facebookWrapper == null) {
                    facebookWrapper = new FacebookWrapper(application.getFacebookAPIKey());
                }

                String caption = getString(R.string.app_name) + " Android App";
                if (application.isKindle()) {
                    caption = getString(R.string.app_name) + " Amazon App";
                }
                facebookWrapper.share(context, link, thumb, description, caption);

                return true;

            } else if (itemId == R.id.ps_menu_item_share_email) {
                application.trackEmailShare(publicationGuid, editionGuid, mPDFView.getCurrentPage());

                final Intent emailIntent;
                // The message/rfc822 type, with an HTML body ending in an extra paragraph. If no
                // app can take the intent, the exception becomes a short toast.
                try {
                    emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, description);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody + "<p>" + context.getString(R.string.SentByApp) + "</p>"));
                    context.startActivity(emailIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, getResources().getString(R.string.str_no_email_client_found), Toast.LENGTH_SHORT).show();
                }
                return true;

            } else if (itemId == R.id.ps_menu_item_share_twitter) {
                // BitLyTask runs with the share link and calls finished with a url. Tracking and
                // posting happen only then, and the share text is built from that url.
                new BitLyTask(link, new BitLyTask.BitLyListener() {

                    @Override
                    public void finished(String url) {
                        application.trackTwitterShare(publicationGuid, editionGuid, mPDFView.getCurrentPage());

                        String post = application.getTwitterShareText(url, edition.name);

                        TwitterWrapper twitter;
                        String twitterOverride = getString(R.string.override_twitter_size);
                        // When override_twitter_size is "true", the wrapper's second argument is
                        // false. Otherwise it is true on phones and false on tablets.
                        if(twitterOverride.equalsIgnoreCase("true")) {
                            twitter = new TwitterWrapper(context,  
                                    false,                                         
                                    application.getTwitterAPIKey(),
                                    application.getTwitterAPISecret());
                        }else {
                            twitter = new TwitterWrapper(context,  
                                    !application.isTab,                                         
                                    application.getTwitterAPIKey(),
                                    application.getTwitterAPISecret());
                        }

                        twitter.post(context, post);

                    }
                }).execute();

                return true;

            } else if (itemId == R.id.ps_menu_item_search) {
                openSearch(null);
                return true;
            }
        } else {
            if (itemId == R.id.ps_menu_item_search) {
                Toast.makeText(this, "Connection error: An internet connection is required to search this page.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "No Internet: You can only read saved articles and downloads offline.", Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    /**
     * Same as openSearch, but also passes the typed term. Results come back under
     * SEARCH_RESULT_CODE.
     */
    protected void openSearchStr(String term) {
        Intent searchIntent = new Intent(context, PS_SearchBox.class);
        searchIntent.putExtra("eid", editionGuid);
        searchIntent.putExtra("term", term);

        searchIntent.putExtra("editionName", edition.name);

        startActivityForResult(searchIntent, PS_SearchBox.SEARCH_RESULT_CODE);
    }

    public void openSearch(View v) {
        Intent searchIntent = new Intent(context, PS_SearchBox.class);
        searchIntent.putExtra("eid", editionGuid);
        searchIntent.putExtra("editionName", edition.name);
        startActivityForResult(searchIntent, PS_SearchBox.SEARCH_RESULT_CODE);
    }

    /**
     * All three dialogs return the chosen page in the "pnum" extra and lead to goToPage; a missing
     * extra reads as 0. Any other request code goes to the Facebook wrapper when one exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PS_SearchBox.SEARCH_RESULT_CODE) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    extras.getString("eid");
                    int pnum = extras.getInt("pnum");
                    goToPage(pnum);
                }
            }
        } else if (requestCode == PS_PagesDialog.PAGES_RESULT_CODE) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    int pnum = extras.getInt("pnum");
                    goToPage(pnum);
                }
            }
        } else if (requestCode == PS_PageNumberDialog.RESULT_CODE) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    int pnum = extras.getInt("pnum");
                    goToPage(pnum);
                }
            }
        } else if (facebookWrapper != null) {
            facebookWrapper.onComplete(requestCode, resultCode, data);
        }
    }

    /**
     * Sets pageChange so the resulting viewer event refreshes the label, loaders and spread.
     */
    protected void goToPage(int pnum) {
        pageChange = true;
        mPDFView.gotoPage(pnum);
    }

    @Override
    public boolean onSearchRequested() {
        // The search key opens the search activity and still lets the superclass handle the
        // request.
        openSearch(null);
        return super.onSearchRequested();
    }

    public interface RenderFinishedListener {
        public void finished();
    }

    /**
     * Called when PS_Reader* is closed or destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delayed setup and load steps must not run on a destroyed reader.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (mPDFView != null) {
            mPDFView.destroy();
            mPDFView = null;
            System.gc();
            
        }
        
        // PDFNet.terminate below pairs with the initialize call in onCreate. context and
        // application are nulled afterwards, so nothing on this instance should use them after
        // destruction.
        new PS_CacheCleaner(getApplicationContext()).execute();
        
        context = null;
        application = null;
        PDFNet.terminate();
    }

    @Override
    public void onBackPressed() {
        // The tab host decides what back does; without a parent the press is ignored.
        if (getParent() != null) {
            getParent().onBackPressed();
        }
    }

}
