/*
 * Holds the process-wide state and services that the screens share. onCreate classifies the screen
 * size and reads build flags, and the settings manager, download manager, image manager and
 * analytics are each built on first use. Publications come from the stored app settings;
 * downloadPublicationsXml fills each one's edition list and a PS_Counter reports once all replies
 * are in. The launchEdition overloads find or rebuild a PS_Edition, record it with its page and
 * ask the tab host to open the reader, so setTabActivity must have been called first. Tracking
 * calls reach analytics only once it has been built and reports initialized.
 */
package com.sollario.android.reader.framework.core;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.PS_Splashscreen;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.archive.PS_ArchiveTab;
import com.sollario.android.reader.framework.activities.tabs.downloads.PS_DownloadsTab;
import com.sollario.android.reader.framework.activities.tabs.home.PS_HomeTab;
import com.sollario.android.reader.framework.activities.tabs.reader.PS_Reader;
import com.sollario.android.reader.framework.activities.tabs.settings.PS_SettingsTab;
import com.sollario.android.reader.framework.activities.tabs.subs.dialogs.PS_SubscriptionDialog;
import com.sollario.android.reader.framework.download.PS_DownloadManager;
import com.sollario.android.reader.framework.download.PS_ImageManager;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.android.reader.framework.thirdparty.googleanalytics.PS_GoogleAnalytics;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler.AtexObject;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The hub every screen reaches through getApplication(): device state, settings, publications and
 * their editions, the selected edition, access, tabs, services, texts and tracking.
 */
public class PS_Application extends Application
{
	private static String TAG = "PS_Application";

	private static final String HOST = "http://edition.reader-service.example/";

	/**
	 * Set true by appReady and back to false by destroy.
	 */
	public boolean isInitialized = false;
	public boolean isTab = false;
	public boolean isMidTab = false;
	public boolean isXLargeTab = false;
	public boolean usesPayments = false;

	/**
	 * Index into getPublications(); it is written without a range check, so reads go through
	 * getSelectedPublication, which returns null when the index is out of range.
	 */
	public int selectedPublication = 0;
	/**
	 * One-based; the two edition-only launches reset it to 1.
	 */
	public int selectedPage = 1;

	public String DEVICE_ID;
	public String PACKAGE_NAME;

	private boolean midDensity, highDensity, xHighDensity, tvDensity, xxHighDensity;

	private PS_AppSettingsManager appSettingsManager;
	private PS_DownloadManager downloadManager;
	private PS_ImageManager imageManager;
	private PS_GoogleAnalytics googleAnalytics;
	private PS_SubscriptionManager subscriptionManager;

	/**
	 * Registered by the tab host through setTabActivity; selectEdition calls it without a null
	 * check, so launching an edition needs the tab host to be set.
	 */
	private PS_TabHostActivity tabActivity;
	/**
	 * Set by registerReaderTab and cleared by destroy; while it is set, selectEdition makes the
	 * reader drop its current edition.
	 */
	private PS_Reader readerTab;

	/**
	 * Null until an edition is launched; getSelectedEdition then falls back to the selected
	 * publication's first edition.
	 */
	private PS_Edition selectedEdition;
	private String selectedPageGuid;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Large screens are mid-size tablets, x-large screens full tablets.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Only the large and x-large buckets set a flag, so a small or normal screen leaves isTab,
		// isMidTab and isXLargeTab all false.
		isXLargeTab = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		isMidTab = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
		isTab = isXLargeTab || isMidTab;

		// Boolean.parseBoolean is true only for the text true in any letter case, so any other
		// resource value turns payments off.
		usesPayments = Boolean.parseBoolean(getString(R.string.ps_uses_payments));

		DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		PACKAGE_NAME = getPackageName();
	}

	//////////////////////
	// DEVICE STATE     //
	//////////////////////

	public boolean isLandscape()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isNetworkAvailable()
	{
		return PS_HttpUtils.isNetworkAvailable(this);
	}

	/**
	 * Kindle builds are Amazon builds too.
	 */
	public boolean isAmazon()
	{
		return getString(R.string.ps_operating_system).equalsIgnoreCase("amazon") || isKindle();
	}

	public boolean isKindle()
	{
		return getString(R.string.ps_operating_system).equalsIgnoreCase("kindle");
	}

	public boolean isGoogle()
	{
		return getString(R.string.ps_operating_system).equalsIgnoreCase("google");
	}

	public boolean isDetectSupplements()
	{
		return Boolean.parseBoolean(getString(R.string.ps_detect_supplements));
	}

	/** A list of the given texts in the picker's list item, drawn in the text colour. */
	public ArrayAdapter<String> newListAdapter(Context context, String[] items)
	{
		return new ArrayAdapter<String>(context, R.layout.ps_picker_list_item, R.id.picker_list_item_tv, items)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// The colour is set on every bind, so a recycled row also picks up the current
				// settings colour.
				View v = super.getView(position, convertView, parent);
				((TextView) v.findViewById(R.id.picker_list_item_tv)).setTextColor(getTextColor());
				return v;
			}
		};
	}

	/**
	 * Black on a light settings background colour, white on a dark one.
	 */
	public int getTextColor()
	{
		PS_AppSettings appSettings = getAppSettingsManager().getAppSettings();

		if(appSettings.bgColour == null)
			return Color.BLACK;

		int bg = PS_Sollario.getColourCode(appSettings.bgColour);
		// Weighted brightness in integer arithmetic: white 255,255,255 gives 255 and black text,
		// while mid grey 128,128,128 gives exactly 128, which is not above 128, so it gets white
		// text.
		int brightness = (Color.red(bg) * 299 + Color.green(bg) * 587 + Color.blue(bg) * 114) / 1000;

		return brightness > 128 ? Color.BLACK : Color.WHITE;
	}

	public void setMidDensity(boolean midDensity)
	{
		this.midDensity = midDensity;
	}

	public void setHighDensity(boolean highDensity)
	{
		this.highDensity = highDensity;
	}

	public void setXHighDensity(boolean xHighDensity)
	{
		this.xHighDensity = xHighDensity;
	}

	public void setTVDensity(boolean tvDensity)
	{
		this.tvDensity = tvDensity;
	}

	public void setXXHighDensity(boolean xxHighDensity)
	{
		this.xxHighDensity = xxHighDensity;
	}

	//////////////////////
	// SETTINGS         //
	//////////////////////

	public PS_AppSettingsManager getAppSettingsManager()
	{
		// Built on first use and then kept; the download manager, image manager and analytics
		// getters follow the same pattern.
		if(appSettingsManager == null)
			appSettingsManager = new PS_AppSettingsManager(this);
		return appSettingsManager;
	}

	public String getAppSettingsURL()
	{
		return HOST + "settings.aspx?bundleid=" + getPackageName();
	}

	//////////////////////
	// PUBLICATIONS     //
	//////////////////////

	/**
	 * Shared by every load below, each of which takes its own result in onPostExecute; this one
	 * only logs.
	 */
	private PS_HttpRetrieverV2.HttpRetrieverListenerV2 feedListener = new PS_HttpRetrieverV2.HttpRetrieverListenerV2()
	{
		@Override
		public void finished(String response)
		{
		}

		@Override
		public void failed(DownloaderException dlException)
		{
			Log.w(TAG, "edition list: " + dlException.getError());
		}

		@Override
		public void cancelled()
		{
		}
	};

	/**
	 * Loads every publication's edition list into its publication. The listener hears true only
	 * when all loaded; a list that cannot be fetched comes from the last copy kept.
	 */
	public void downloadPublicationsXml(PS_Counter.CounterListener listener)
	{
		ArrayList<PS_Publication> publications = getPublications();

		// One count per publication; each reply below decrements it exactly once, with true for a
		// parsed list and false otherwise.
		final PS_Counter counter = new PS_Counter(publications.size(), listener);

		for(final PS_Publication publication : publications)
		{
			// One request per publication, addressed by its guid; the counter only counts replies,
			// whichever publication each one belongs to.
			new PS_HttpRetrieverV2(this, HOST + "editions.aspx?pid=" + publication.guid, true, false, true, feedListener)
			{
				@Override
				protected void onPostExecute(String result)
				{
					super.onPostExecute(result);

					PS_Publication loaded = null;
					// A null or empty reply is not parsed and counts as a failure, and the
					// publication keeps whatever editions it already had.
					if(result != null && result.length() > 0)
						loaded = new PS_XmlParser().parsePublicationResponse(result);

					if(loaded != null)
					{
						// Only the edition list is taken from the parsed publication; its other
						// fields stay as stored in the settings.
						publication.editions = loaded.editions;
						counter.dec(true);
					}
					else
					{
						counter.dec(false);
					}
				}
			}.execute();
		}
	}

	public void refreshPublicationXml(final PS_Sollario.GenericListener listener)
	{
		downloadPublicationsXml(new PS_Counter.CounterListener()
		{
			@Override
			public void finished(boolean success)
			{
				// The counter's single success flag decides which of the two callbacks runs.
				if(success)
					listener.finished();
				else
					listener.cancelled();
			}
		});
	}

	public ArrayList<PS_Publication> getPublications()
	{
		PS_AppSettings appSettings = getAppSettingsManager().getAppSettings();
		// Null when no settings were ever stored.
		return appSettings == null ? null : appSettings.publications;
	}

	public PS_Publication getPublication(String guid)
	{
		// Linear search by guid; the first match wins and an unknown guid gives null.
		for(PS_Publication publication : getPublications())
		{
			if(publication.guid.equals(guid))
				return publication;
		}
		return null;
	}

	/**
	 * Null when the index points at no publication.
	 */
	public PS_Publication getSelectedPublication()
	{
		ArrayList<PS_Publication> publications = getPublications();

		if(publications == null || selectedPublication < 0 || selectedPublication >= publications.size())
			return null;

		return publications.get(selectedPublication);
	}

	public String getPubName(PS_Publication publication)
	{
		return publication.name;
	}

	//////////////////////
	// READING          //
	//////////////////////

	public void launchEdition(Activity activity, PS_Edition edition)
	{
		// Always opens at page 1 with no saved page guid.
		selectEdition(edition, 1, null);
	}

	/**
	 * A downloaded edition that is no longer in its publication's list is opened from its saved row.
	 */
	public void launchEdition(Context context, String pid, String eid, boolean downloaded)
	{
		PS_Edition edition = findEdition(pid, eid);

		if(edition == null && downloaded)
		{
			// Used only when the edition is not in its publication's list; the edition is rebuilt
			// from the stored download row's name and page count.
			PS_EditionModel model = getDownloadManager().getEditionDataSource().getEdition(eid);
			edition = newEdition(pid, eid, model.name, model.pageCount);
		}

		selectEdition(edition, 1, null);
	}

	/**
	 * Opens a saved page: the reader shows the saved copy when offline, else the edition at that
	 * page.
	 */
	public void launchEdition(Context context, String eid, String pid, int pnum, String pageGuid)
	{
		// This overload takes eid before pid; findEdition gets them back in its own pid, eid
		// order.
		PS_Edition edition = findEdition(pid, eid);

		if(edition == null)
		{
			PS_PageModel page = getDownloadManager().getEditionDataSource().getPage(pageGuid);
			// The rebuilt edition takes the saved page's name, and pnum as its pages value.
			edition = newEdition(pid, eid, page.name, pnum);
		}

		selectEdition(edition, pnum, pageGuid);
	}

	/**
	 * Selects the edition and page and opens the reader tab; a reader already open unloads its
	 * edition and reloads on resume.
	 */
	protected void selectEdition(PS_Edition edition, int pnum, String pageGuid)
	{
		// The selection is stored before the reader is told to unload, so the new edition and page
		// are already in place when the reader next resumes.
		selectedEdition = edition;
		selectedPage = pnum;
		selectedPageGuid = pageGuid;

		if(readerTab != null)
			readerTab.unloadCurrentEdition();

		tabActivity.openReaderTab();
	}

	protected PS_Edition findEdition(String pid, String eid)
	{
		PS_Publication publication = getPublication(pid);

		if(publication != null)
		{
			// Each main edition is compared before its supplements, so the walk returns the first
			// match in list order; a pid with no publication gives null.
			for(PS_Edition edition : publication.editions)
			{
				if(edition.editionguid.equals(eid))
					return edition;

				for(PS_Edition supplement : edition.supplements)
				{
					if(supplement.editionguid.equals(eid))
						return supplement;
				}
			}
		}
		return null;
	}

	private PS_Edition newEdition(String pid, String eid, String name, int pages)
	{
		PS_Publication publication = getPublication(pid);

		PS_Edition edition = new PS_Edition();
		edition.editionguid = eid;
		edition.pubguid = pid;
		edition.pubName = publication != null ? publication.name : null;
		edition.name = name;
		// PS_Edition holds its page count as text.
		edition.pages = String.valueOf(pages);
		return edition;
	}

	public void registerReaderTab(PS_Reader reader)
	{
		readerTab = reader;
	}

	/**
	 * The edition chosen last, else the selected publication's first edition.
	 */
	public PS_Edition getSelectedEdition()
	{
		if(selectedEdition != null)
			return selectedEdition;

		PS_Publication publication = getSelectedPublication();

		// An empty edition list gives null rather than an index error.
		if(publication != null && publication.editions.size() > 0)
			return publication.editions.get(0);

		return null;
	}

	public String getSelectedPageGuid()
	{
		return selectedPageGuid;
	}

	public void setSelectedPageGuid(String pageGuid)
	{
		selectedPageGuid = pageGuid;
	}

	public String getFullPDFLocation(String pguid, String eid)
	{
		return HOST + "get_pdf.aspx?eid=" + eid;
	}

	/**
	 * Where a downloaded edition is stored.
	 */
	public String getFullEditionPath(String eid)
	{
		File folder = new File(getFilesDir(), "editions");
		// mkdirs on every call makes sure the folder exists before the path is used; an eid of abc
		// gives editions/abc.pdf under the app's files dir.
		folder.mkdirs();
		return folder + "/" + eid + ".pdf";
	}

	/**
	 * Where a saved page is stored.
	 */
	public static String getPagePath(Context context, String eid, int pnum)
	{
		File folder = new File(context.getFilesDir(), "pages");
		folder.mkdirs();
		// Static so it works with any context; eid abc and page 3 give pages/abc_3.pdf under the
		// files dir.
		return folder + "/" + eid + "_" + pnum + ".pdf";
	}

	//////////////////////
	// ACCESS           //
	//////////////////////

	public void initializePayments(Activity activity)
	{
		// Created once, with the first activity passed in; later calls keep that instance.
		if(subscriptionManager == null)
		{
			// Kindle builds count as Amazon through isAmazon, so Amazon and Kindle builds use the
			// Amazon platform and every other build uses Google.
			int platform = isAmazon() ? PS_SubscriptionManager.AMAZON : PS_SubscriptionManager.GOOGLE;
			subscriptionManager = new PS_SubscriptionManager(activity, platform, getPackageName(), getResources().getBoolean(R.bool.ps_skip_legacy), null, null);
		}
	}

	public PS_SubscriptionManager getSubscriptionManager()
	{
		return subscriptionManager;
	}

	/**
	 * Without payments every edition may be read; otherwise the subscription manager decides.
	 */
	public void requestDownloadPermission(Activity activity, String pguid, String eguid, boolean download, PS_Misc.GetAccessListener listener)
	{
		// Without payments the listener is granted access synchronously, before this method
		// returns.
		if(!usesPayments)
		{
			listener.onAccessGranted();
		}
		else
		{
			// Needs initializePayments to have run first, since the subscription manager is built
			// only there.
			subscriptionManager.requestPermission(pguid, eguid, listener);
		}
	}

	public void accessDenied(Activity activity, String pguid, String eguid)
	{
		// Both guids go to the subscription dialog as the pguid and eguid extras.
		Intent intent = new Intent(activity, PS_SubscriptionDialog.class);
		intent.putExtra("pguid", pguid);
		intent.putExtra("eguid", eguid);
		activity.startActivity(intent);
	}

	//////////////////////
	// TABS             //
	//////////////////////

	public Class getTabHostActivity()
	{
		return PS_TabHostActivity.class;
	}

	public Class getSplashClass()
	{
		return PS_Splashscreen.class;
	}

	public void setTabActivity(PS_TabHostActivity tabActivity)
	{
		this.tabActivity = tabActivity;
	}

	public PS_TabHostActivity getTabActivity()
	{
		return tabActivity;
	}

	/**
	 * This project has no setting for a home tab.
	 */
	public boolean showHomeTab()
	{
		return false;
	}

	public boolean showReaderTab()
	{
		return true;
	}

	public PS_TabInfo getHomeTabInfo()
	{
		return newTabInfo(PS_TabHostActivity.HOME_TAB, "Home", R.drawable.home_icon_selector, PS_HomeTab.class, true);
	}

	public PS_TabInfo getArchiveTabInfo()
	{
		return newTabInfo(PS_TabHostActivity.ARCHIVE_TAB, getString(R.string.ps_namearchive), R.drawable.archive_tab_icon_selector, PS_ArchiveTab.class, true);
	}

	public PS_TabInfo getReaderTabInfo()
	{
		// The reader is the only tab built with showHeader false.
		return newTabInfo(PS_TabHostActivity.READER_TAB, getString(R.string.ps_namereader), R.drawable.reader_tab_icon_selector, PS_Reader.class, false);
	}

	public PS_TabInfo getDownloadsTabInfo()
	{
		return newTabInfo(PS_TabHostActivity.DOWNLOADS_TAB, getString(R.string.ps_namedownloads), R.drawable.downloads_icon_selector, PS_DownloadsTab.class, true);
	}

	public PS_TabInfo getSettingsTabInfo()
	{
		return newTabInfo(PS_TabHostActivity.SETTINGS_TAB, getString(R.string.ps_namesettings), R.drawable.settings_icon_selector, PS_SettingsTab.class, true);
	}

	private PS_TabInfo newTabInfo(String tag, String label, int icon, Class c, boolean showHeader)
	{
		PS_TabInfo tabInfo = new PS_TabInfo();
		tabInfo.TAG = tag;
		tabInfo.label = label;
		tabInfo.icon = icon;
		tabInfo.c = c;
		tabInfo.showHeader = showHeader;
		return tabInfo;
	}

	/**
	 * Returns the tag the switch ends on; null would leave the tab host's last tab unchanged.
	 */
	public String tabSwitch(Activity activity, PS_TabHostActivity tabHost, String tag)
	{
		// The default leaves the requested tag unchanged.
		return tag;
	}

	//////////////////////
	// SERVICES         //
	//////////////////////

	public PS_DownloadManager getDownloadManager()
	{
		if(downloadManager == null)
			downloadManager = new PS_DownloadManager(this);
		return downloadManager;
	}

	public PS_ImageManager getImageManager()
	{
		if(imageManager == null)
			imageManager = new PS_ImageManager(this);
		return imageManager;
	}

	public PS_GoogleAnalytics getGoogleAnalytics()
	{
		if(googleAnalytics == null)
			googleAnalytics = new PS_GoogleAnalytics();
		return googleAnalytics;
	}

	public void appReady()
	{
		isInitialized = true;
	}

	/**
	 * Called when the tab host closes: the next start goes through the splash again.
	 */
	public void destroy()
	{
		// The subscription manager is destroyed and dropped so that initializePayments builds a
		// fresh one on the next start.
		isInitialized = false;
		readerTab = null;

		if(subscriptionManager != null)
			subscriptionManager.destroy();
		subscriptionManager = null;
	}

	/**
	 * Deletes downloaded editions and saved pages with their rows, the cache and the kept feeds.
	 */
	public void clearData(Context context)
	{
		try
		{
			PS_EditionDataSource dataSource = getDownloadManager().getEditionDataSource();

			for(PS_EditionModel edition : dataSource.getEditions().values())
			{
				// Editions with download_state 4 are deleted; every other row has its download
				// cancelled instead.
				if(edition.download_state == 4)
					getDownloadManager().deleteEdition(edition.guid);
				else
					getDownloadManager().cancelDownload(edition.guid);
			}

			for(PS_PageModel page : dataSource.getAllPages())
			{
				getDownloadManager().deletePage(page.guid);
			}

			// Only the contents are deleted; the cache and feeds folders themselves remain.
			deleteContents(getCacheDir());
			deleteContents(new File(getFilesDir(), "feeds"));

			Toast.makeText(context, getString(R.string.str_application_data_cleared), Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			// A failure stops the clearing partway, and whatever was already removed stays
			// removed.
			e.printStackTrace();
			Toast.makeText(context, getString(R.string.str_could_not_clear_data), Toast.LENGTH_SHORT).show();
		}
	}

	private void deleteContents(File folder)
	{
		File[] files = folder.listFiles();

		// listFiles gives null for a missing folder or a plain file, so nothing is done for those.
		if(files != null)
		{
			for(File file : files)
			{
				// Children are emptied first because File.delete fails on a directory that still
				// has entries.
				if(file.isDirectory())
					deleteContents(file);
				file.delete();
			}
		}
	}

	public void showWebDialog(Context context, String url, String title)
	{
		final Dialog dialog = new Dialog(context);

		// A null or empty title hides the title bar instead of showing a blank one.
		if(title == null || title.length() == 0)
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			dialog.setTitle(title);

		dialog.setContentView(R.layout.ps_webview);

		WebView webView = (WebView) dialog.findViewById(R.id.ps_webview);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		dialog.findViewById(R.id.webviewexit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is final so that this listener can dismiss it.
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	//////////////////////
	// TEXTS            //
	//////////////////////

	public String getShareText(String editionName)
	{
		// The share text is the check-out string, a space and the edition name.
		return getString(R.string.str_check_out_this_e_edition) + " " + editionName;
	}

	public String getEmailBody(String appName, String editionName, String link)
	{
		// One paragraph holds the share text, a dash and the app name; a second holds the link as
		// both its href and its visible text.
		return "<p>" + getShareText(editionName) + " - " + appName + "</p><p><a href=\"" + link + "\">" + link + "</a></p>";
	}

	public String getTwitterShareText(String url, String editionName)
	{
		// Share text, then the URL, then the hashtag string, separated by single spaces.
		return getShareText(editionName) + " " + url + " " + getString(R.string.twitter_hashtag);
	}

	public String getFeedbackEmailSubject()
	{
		return getString(R.string.feedbackSubject);
	}

	/**
	 * HTML: the app version, the device and the OS under two empty lines for the user's message.
	 */
	public String getFeedbackEmailBody()
	{
		String version = "";
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, the version stays empty and the body is still built.
			version = info.versionName + " (" + info.versionCode + ")";
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return "<br/><br/>" + getString(R.string.app_name) + " " + version
				+ "<br/>Device: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "<br/>OS: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	public String getFacebookAPIKey()
	{
		return getAppSettingsManager().getAppSettings().facebookApiKey;
	}

	public String getTwitterAPIKey()
	{
		return getAppSettingsManager().getAppSettings().SHKTwitterConsumerKey;
	}

	public String getTwitterAPISecret()
	{
		return getAppSettingsManager().getAppSettings().SHKTwitterSecret;
	}

	//////////////////////
	// TRACKING         //
	//////////////////////

	private boolean isTracking()
	{
		// The tracking calls never create the analytics object; until getGoogleAnalytics has built
		// it and it reports initialized, every track call below does nothing.
		return googleAnalytics != null && googleAnalytics.isInitialized();
	}

	public void trackEdition(String pguid, String eguid)
	{
		if(isTracking())
			googleAnalytics.trackEdition(pguid, eguid);
	}

	public void trackPage(String editionName, String page, boolean downloaded)
	{
		if(isTracking())
			googleAnalytics.trackPage(editionName, page, downloaded);
	}

	public void trackSearch(String term)
	{
		if(isTracking())
			googleAnalytics.trackSearch(term);
	}

	public void trackFacebookShare(String pguid, String eguid, int page)
	{
		if(isTracking())
			googleAnalytics.trackFacebookShare(pguid, eguid, page);
	}

	public void trackEmailShare(String pguid, String eguid, int page)
	{
		if(isTracking())
			googleAnalytics.trackEmailShare(pguid, eguid, page);
	}

	public void trackTwitterShare(String pguid, String eguid, int page)
	{
		if(isTracking())
			googleAnalytics.trackTwitterShare(pguid, eguid, page);
	}

	public void atexObjectServed(Context context, AtexObject object)
	{
		if(isTracking())
			googleAnalytics.trackAtexObject(object);
	}
}
