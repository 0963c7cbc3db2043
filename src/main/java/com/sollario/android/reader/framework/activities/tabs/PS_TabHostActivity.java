/*
 * Hosts the reader's main tab bar: it builds the tabs from the application's settings and
 * publications, and it routes tab changes, back presses and orientation changes to them. onCreate
 * first checks that the shared application object is initialised and hands over to the splash
 * activity if it is not. It then applies window, background, header, analytics and banner settings
 * before addTabs runs. Each tab change runs changeTheTab, which toggles the header and banner,
 * asks the application to approve the switch and records lastTab and oldTab for goBack. Subclasses
 * extend creation and teardown through doMoreCreating and doDestroying.
 */
package com.sollario.android.reader.framework.activities.tabs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.downloads.PS_DownloadsTab;
import com.sollario.android.reader.framework.activities.tabs.home.PS_HomeTab;
import com.sollario.android.reader.framework.activities.tabs.more.PS_MoreTab;
import com.sollario.android.reader.framework.activities.tabs.settings.PS_SettingsTab;
import com.sollario.android.reader.framework.activities.tabs.titles.PS_TitlesTab;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.core.PS_TabInfo;
import com.sollario.android.reader.framework.thirdparty.googleanalytics.PS_GoogleAnalytics;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PS_TabHostActivity extends TabActivity
{
	private static String TAG = "PSREADER";

	public static String HOME_TAB = "home_tab";
	public static String TITLES_TAB = "titles_tab";
	public static String ARCHIVE_TAB = "archive_tab";
	public static String READER_TAB = "reader_tab";
	public static String DOWNLOADS_TAB = "downloads_tab";
	public static String SUBS_TAB = "subs_tab";
	public static String SETTINGS_TAB = "settings_tab";
	public static String MORE_TAB = "more_tab";

	/**
	 * Read from the launching intent's "firstCommand" extra: 1 opens downloads, 2 opens settings
	 * and 3 opens the reader, while any other value keeps the tab chosen in addTabs. The value is
	 * passed on to the splash activity when the validity check fails.
	 */
	private int INITIAL_COMMAND;

	/**
	 * Tab descriptors keyed by tab tag and filled by addTab. showHideHeader and showHideBanner act
	 * only on tags found here.
	 */
	public HashMap<String,  PS_TabInfo> tabInfos;
	public TabHost tabHost;

	public WebView bannerAd;
	
	/**
	 * lastTab is the tag the application accepted on the latest switch, and goBack returns to it.
	 * oldTab holds the value lastTab had before that switch.
	 */
	public String lastTab;
	private String oldTab;

	public PS_Application application;
	public PS_AppSettings appSettings;

	public ArrayList<PS_Publication> publications;

	public boolean hasHomeTab = false;
	public boolean showBanner = false;
	public boolean usesPayments;
	/**
	 * Makes initializePayments run only once, even when several matching accounts each trigger a
	 * server reply.
	 */
	public boolean paymentsInitialised;
	
	/**
	 * Non-null only while the verification dialog is on screen.
	 */
	protected ProgressDialog verifyProgressDialog;

	//////////////////////
	// OVERRIDE METHODS //
	//////////////////////
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		Log.i(TAG, "TABHOST: oncreate");

		super.onCreate(icicle);
		
		application = ((PS_Application) this.getApplication());

		// Without extras, INITIAL_COMMAND stays 0 and no tab is forced open.
		if(getIntent().getExtras() != null)
			INITIAL_COMMAND = getIntent().getExtras().getInt("firstCommand");
		
		// When the application is not ready, control restarts through the splash activity, keeping
		// the command, and this activity finishes without building any UI.
		if(!validityCheck())
		{
			Intent intent = new Intent(this, application.getSplashClass());
			intent.putExtra("firstCommand", INITIAL_COMMAND);
    		startActivity(intent);
			finish();
		}
		else
		{
			// Fullscreen needs both the resource flag and the application's isAmazon() check.
			if(Boolean.parseBoolean(getString(R.string.ps_fullscreen_mode)))
			{
				if(application.isAmazon())
					getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
			}
			
			setContentView(R.layout.ps_main);
			
			boolean showTabBar = Boolean.parseBoolean(getString(R.string.ps_show_tab_bar));
			
			tabHost = getTabHost();
			
			// Strip and dividers are removed. When ps_show_tab_bar is false the bar is hidden
			// completely, but the open*Tab methods still switch tabs.
			tabHost.getTabWidget().setStripEnabled(false);
			
			if(!showTabBar)
				tabHost.getTabWidget().setVisibility(View.GONE);
			
			tabHost.getTabWidget().setDividerDrawable(null);
			
			tabInfos = new HashMap<String, PS_TabInfo>();
	
			// Registration of the host tab listener
			tabHost.setOnTabChangedListener(tabChangeListener);

			// Registered before any tab is added, so the download manager and the tab activities
			// can reach this host through the application.
			application.getDownloadManager().setContext(this);
		
			application.setTabActivity(this);

			appSettings = application.getAppSettingsManager().getAppSettings();
			
			// With a network connection, payments wait for the account check. Offline, they start
			// at once.
			if(application.usesPayments)
			{
				if(application.isNetworkAvailable())
					checkAccounts();
				else
					initializePayments();
			}

			publications = application.getPublications();
			
			// Both values must be loaded. If either is missing the activity falls back to the
			// splash activity, this time without the firstCommand extra.
			if(appSettings != null && publications != null)
			{
				doMoreCreating();

				DisplayMetrics metrics = new DisplayMetrics();

				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				setScreenDensity(metrics.densityDpi);

				// Tablets and phones use separate analytics codes. A missing or empty code leaves
				// googleAnalytics null, and onDestroy checks for that.
				if(application.isTab)
				{
					if(appSettings.GAIpadCode != null && appSettings.GAIpadCode.length() > 0)
					{
						googleAnalytics = application.getGoogleAnalytics();
						googleAnalytics.initialize(appSettings.GAIpadCode, this.getApplicationContext());
					}
				}
				else
				{
					if(appSettings.GAIphoneCode != null && appSettings.GAIphoneCode.length() > 0)
					{
						googleAnalytics = application.getGoogleAnalytics();
						googleAnalytics.initialize(appSettings.GAIphoneCode, this.getApplicationContext());
					}
				}

				if(appSettings.showHeader != null && appSettings.showHeader.equalsIgnoreCase("yes"))
				{
					setHeaderImg();
				}	

				// useGradientBackground is read only when bgColour is set. The gradient uses its
				// own top and bottom colours rather than bgColour.
				if(appSettings.bgColour != null)
				{
					if(appSettings.useGradientBackground.equalsIgnoreCase("yes"))
					{
						setBgGradient ();
					}
					else
					{
						setBgColour (appSettings.bgColour);
					}

				}

				bannerAd = (WebView)findViewById(R.id.ps_main_banner);
				
				// showBanner becomes true only when a custom advert URL exists for this device
				// type. Every later banner decision depends on it.
				if(application.isTab)
				{
					if(appSettings.IPadCustomAdvertURLOnOtherScreens != null && appSettings.IPadCustomAdvertURLOnOtherScreens.length() > 0)
					{
						String url = appSettings.IPadCustomAdvertURLOnOtherScreens;
			
						showBanner = true;
						
						bannerAd.loadUrl(url);					
					}
				}
				else
				{
					if(appSettings.CustomAdvertURLOtherScreens != null && appSettings.CustomAdvertURLOtherScreens.length() > 0)
					{
						String url = appSettings.CustomAdvertURLOtherScreens;

						showBanner = true;
						
						bannerAd.loadUrl(url);					
					}
				}
				
				showHideBanner();
								
				// Copied before addTabs, which reads it to choose between a single More tab and
				// separate downloads and settings tabs.
				usesPayments = application.usesPayments;
				
				addTabs();
				
				// Handled after addTabs because setCurrentTabByTag can only select tags that have
				// already been added.
				if(INITIAL_COMMAND==1)
					openDownloadsTab();
				else if(INITIAL_COMMAND==2)
					openSettingsTab();
				else if(INITIAL_COMMAND==3)
					openReaderTab();
			}
			else
			{
				Intent intent = new Intent(this, application.getSplashClass());
	    		startActivity(intent);
				finish();
			}
		}
	}
	
	/**
	 * Every device account of the two accepted types sends its own request to the server.
	 */
	private void checkAccounts()
	{
        Account[] accounts = AccountManager.get(this).getAccounts();

        for (Account account : accounts)
        {
        	String email = account.name;
        	
        	if(account.type.equals("com.google") || account.type.equals("com.amazon.account"))
        	{
				doAccountCheck(email);
        	}
        } 
	}
	
	/**
	 * Asks the remote service whether this email is a test user for this package. A
	 * "response_code" of "OK" turns payments off in the application and shows a toast. Any other
	 * code, or a body that cannot be parsed, or a cancelled request starts normal payments.
	 */
	private void doAccountCheck(String email)
	{
		String bundleID = getPackageName();
		
		String url = "https://mobileapi.reader-service.example/api/users/bundleid/"+bundleID+"/email/"+email;
		
		PS_HttpRetriever retriever = new PS_HttpRetriever (this,  url, new PS_HttpRetriever.HttpRetrieverListener()
		{
			@Override
			public void finished(String value) 
			{    
                // Server answers "OK" when the account is a test user
				String resp = "";
				
                try 
                {
                	JSONObject response = new JSONObject(value);
                	
                	resp = response.optString("response_code");
                	
                } 
                catch (JSONException e) 
                {
					e.printStackTrace();
				}
                
                // A parse failure leaves resp empty, which counts as not OK.
                if(!resp.equals("OK"))
                {
    				initializePayments();
                }
                else
                {
					Toast.makeText(PS_TabHostActivity.this, "You are logged in as a test user", Toast.LENGTH_SHORT).show();
                	application.usesPayments = false;
                }
			}

			@Override
			public void cancelled() 
			{
				// Check failed, fall back to normal payments
				initializePayments();
			}
		});
		
		retriever.execute();
	}
	
	////////////////////	
	// BACK BUTTON HANDLING //
	////////////////////	
	
    @Override
    public void onBackPressed()
    {
    	// With the override on, back walks toward tab 0. With several publications, tab 1 goes to
    	// 0 and any higher tab goes to 1: from tab 3, two presses reach tab 0 and a third leaves.
    	// With one publication, any non-zero tab goes straight to 0. The publication count comes
    	// from appSettings, not from the publications field.
    	if(getResources().getBoolean(R.bool.ps_override_backbutton))
    	{
    		if(appSettings.publications.size() > 1) // More than one title
    		{
		    	if(tabHost.getCurrentTab() == 0)
		    	{
		    		super.onBackPressed();
		    	}
		    	else if(tabHost.getCurrentTab() == 1)
		    	{
		    		tabHost.setCurrentTab(0);
		    	}
		    	else
		    	{
		    		tabHost.setCurrentTab(1);
		    	}
    		}
    		else
    		{
		    	if(tabHost.getCurrentTab() == 0)
		    	{
		    		super.onBackPressed();
		    	}
		    	else
		    	{		    		
		    		tabHost.setCurrentTab(0);
		    	}    			
    		}
    	}
    	else
    	{
    		super.onBackPressed();
    	}
    }
	
	//////////////////////
	// SCREEN SETTINGS  //
	//////////////////////	
	
	private void setScreenDensity(int densityDpi)
	{
		// Sets the single application flag for an exact density bucket. Any other dpi value, such
		// as low density, sets none.
		if(densityDpi==DisplayMetrics.DENSITY_MEDIUM)
		{
			application.setMidDensity(true);
		}
		else if(densityDpi==DisplayMetrics.DENSITY_HIGH)
		{
			application.setHighDensity(true);
		}
		else if(densityDpi==DisplayMetrics.DENSITY_XHIGH)
		{
			application.setXHighDensity(true);
		}
		else if(densityDpi==DisplayMetrics.DENSITY_TV)
		{
			application.setTVDensity(true);
		}
		else if(densityDpi==DisplayMetrics.DENSITY_XXHIGH)
		{
			application.setXXHighDensity(true);	
		}
	}

	/**
	 * The spinner appears only when a network is available, so an offline start has no dialog to
	 * dismiss. The verification callback goes through onSubscriptionsVerified, and an override
	 * that skips super leaves the dialog open.
	 */
	protected void initializePayments()
	{
		if(!paymentsInitialised)
		{
			paymentsInitialised = true;
			
			if(application.isNetworkAvailable())
				showVerifySpinner();
			
			application.initializePayments(this);
			
			PS_SubscriptionManager subManager = application.getSubscriptionManager();
			Log.i("verify", "initializePayments PS_TabHostActivity 253");
			
			subManager.initialize(new PS_Misc.SubscriptionsVerifiedListener() 
			{
				@Override
				public void onSubscriptionsVerified() 
				{
					PS_TabHostActivity.this.onSubscriptionsVerified();
				}
			});
		}
	}
	
	protected void showVerifySpinner()
	{
		verifyProgressDialog = new ProgressDialog(this);
	    verifyProgressDialog.setMessage("Verifying subscription");
	    verifyProgressDialog.show();
	}
	
	protected void onSubscriptionsVerified()
	{		
		if(verifyProgressDialog != null)
		{
			verifyProgressDialog.dismiss();
			
			verifyProgressDialog = null;
		}
	}

	//////////////////////
	// FURTHER CREATION //
	//////////////////////
	
	protected void doMoreCreating ()
	{
		
	}

	/**
	 * Used both in onCreate and in onResume before goBack.
	 */
	protected boolean validityCheck()
	{
		return application != null && application.isInitialized;
	}

	/////////////////////////
	// ORIENTATION CHANGES //
	/////////////////////////
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		
		// Embedded tab activities receive configuration changes only when the host forwards them.
		// Here only the reader and archive tabs get them.
		Activity tab = getLocalActivityManager().getActivity(READER_TAB);
		
		if(tab != null)
			tab.onConfigurationChanged (newConfig);
		
		tab = getLocalActivityManager().getActivity(ARCHIVE_TAB);
		
		if(tab != null)
			tab.onConfigurationChanged (newConfig);
		
		// The header is reloaded because the dynamic image depends on orientation. The banner is
		// re-evaluated because landscape hides it unless the device is an extra-large tablet.
		if(appSettings.showHeader != null && appSettings.showHeader.equalsIgnoreCase("yes"))
	    	setHeaderImg();
		
		showHideBanner(tabHost.getCurrentTabTag());
    }
	
	//////////////////////
	// THE TAB STUFF!   //
	//////////////////////
		
	protected void addTabs()
	{
		// Tab order is home, titles (only with several publications), archive, reader, then either
		// More or downloads plus settings. onBackPressed relies on these indices.
		if(application.showHomeTab())
		{
			hasHomeTab = true;
			addTab(application.getHomeTabInfo());
		}

		if(publications.size() > 1)
		{
			addTab(TITLES_TAB, appSettings.nametitles, R.drawable.reader_tab_icon_selector, PS_TitlesTab.class, true);
		}
		
		addTab(application.getArchiveTabInfo());
		
		if(application.showReaderTab())
		{
			addTab(application.getReaderTabInfo());
		}
		
		if(publications.size() > 1 && usesPayments)
		{
			addTab(MORE_TAB, "More", R.drawable.more_tab_icon_selector, PS_MoreTab.class, true);
		}
		else
		{
			if(usesPayments)
			{
				addTab(application.getDownloadsTabInfo());
				addTab(application.getSettingsTabInfo());
			}
			else
			{
				addTab(application.getDownloadsTabInfo());
				addTab(application.getSettingsTabInfo());
			}
		}
		
		if(hasHomeTab)
		{
			Activity homeTab = getLocalActivityManager().getActivity(HOME_TAB);
						
			// When the home tab's activity is a PS_HomeTab, the host starts on the tab after it,
			// at index 1.
			if(homeTab instanceof PS_HomeTab)
				tabHost.setCurrentTab(1);
		}

		// Sets header visibility for whichever tab is current once setup is done.
		showHideHeader(tabHost.getCurrentTabTag());
	}
	
	protected void addTab(String TAG, String label, int iconID, Class tabClass, boolean showHeader)
	{
		PS_TabInfo tabInfo = new PS_TabInfo();
		tabInfo.TAG = TAG;
		tabInfo.label = label;
		tabInfo.icon = iconID;
		tabInfo.c = tabClass;
		tabInfo.showHeader = showHeader;

		addTab(tabInfo);
	}
	
	/**
	 * Each tab runs its activity class embedded through an Intent, and its indicator is inflated
	 * from ps_tab_indicator. A second tab with the same tag replaces the earlier entry in
	 * tabInfos.
	 */
	protected void addTab(PS_TabInfo tabInfo)
	{
		// Create an Intent to launch an Activity for the tab
		Intent intent = new Intent(this, tabInfo.c);

		// Initialize a TabSpec for each tab and add it to the TabHost
		TabHost.TabSpec spec = tabHost.newTabSpec(tabInfo.TAG);
        
        View tabview = LayoutInflater.from(this).inflate(R.layout.ps_tab_indicator, getTabWidget(), false);
        
        TextView tv = (TextView) tabview.findViewById(R.id.title);
        tv.setText(tabInfo.label);        
        ImageView iv = (ImageView) tabview.findViewById(R.id.icon);
        iv.setImageResource(tabInfo.icon); 
		
        spec.setIndicator(tabview);

        spec.setContent(intent);
		
		tabHost.addTab(spec);

		tabInfos.put(tabInfo.TAG, tabInfo);
	}

	/**
	 * Rebuilds every tab and then returns to the tab that was current. The home tab is set
	 * inactive during the rebuild and active again afterwards. Selecting and focusing the
	 * indicator makes the bar show the restored tab.
	 */
	public void resetTabs()
	{
		if(tabHost != null)
		{
			String tabTag = tabHost.getCurrentTabTag();

			if(hasHomeTab)
			{
				Activity homeTab = getLocalActivityManager().getActivity(HOME_TAB);
				if(homeTab instanceof PS_HomeTab)
					((PS_HomeTab)homeTab).setActive(false);
			}

			tabHost.setCurrentTab(0);
			tabHost.clearAllTabs();

			addTabs();

			tabHost.setCurrentTabByTag(tabTag);

			tabHost.getTabWidget ().getChildTabViewAt (tabHost.getCurrentTab ()).setSelected (true);
			tabHost.getTabWidget ().getChildTabViewAt (tabHost.getCurrentTab ()).requestFocus ();

			if(hasHomeTab)
			{
				Activity homeTab = getLocalActivityManager().getActivity(HOME_TAB);
				if(homeTab instanceof PS_HomeTab)
					((PS_HomeTab)homeTab).setActive(true);
			}
		}


	}

	public void openReaderTab()
	{
		// Any exception while switching is only logged.
		try
		{
			if(READER_TAB != null)
				tabHost.setCurrentTabByTag(READER_TAB);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void openDownloadsTab()
	{
		tabHost.setCurrentTabByTag(DOWNLOADS_TAB);
	}
	
	/**
	 * Switches first, so the downloads activity is created before the cast. If it is missing or of
	 * another class, the exception is logged and the tab stays selected.
	 */
	public void openDownloadsTabToPages()
	{
		tabHost.setCurrentTabByTag(DOWNLOADS_TAB);
		
		try
		{	
			PS_DownloadsTab downloads = (PS_DownloadsTab)getLocalActivityManager().getActivity(PS_TabHostActivity.DOWNLOADS_TAB);
			
			downloads.showPageDownloads();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void openDownloadsTabToEditions()
	{
		tabHost.setCurrentTabByTag(DOWNLOADS_TAB);
		
		try
		{	
			PS_DownloadsTab downloads = (PS_DownloadsTab)getLocalActivityManager().getActivity(PS_TabHostActivity.DOWNLOADS_TAB);
			
			downloads.showEditionsDownloads();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void openArchiveTab()
	{
		tabHost.setCurrentTabByTag(ARCHIVE_TAB);
	}
	
	public void openSettingsTab()
	{
		tabHost.setCurrentTabByTag(SETTINGS_TAB);
	}
	public void openHomeTab()
	{
		tabHost.setCurrentTabByTag(HOME_TAB);
	}
	
	public void openSubsTab()
	{
		tabHost.setCurrentTabByTag(SUBS_TAB);
	}
	
	///////////////////////////
	// SETTINGS STUFF!       //
	///////////////////////////
	
	protected void setHeaderImg()
	{
		ImageView iv = (ImageView)findViewById(R.id.main_banner);
	    // Dynamic settings load a portrait or landscape JPEG from the app's files/resources
	    // folder. A missing file throws an IOException, which is logged and leaves the current
	    // image unchanged. Otherwise the portrait drawable is always used.
	    if(appSettings.isDynamic)
		{
			try 
			{
				String img = "header_port.jpg";
				
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					img = "header_land.jpg";
				}
				
				File file = new File(this.getFilesDir() + "/resources/" + img);
				
				FileInputStream fis = new FileInputStream(file);
				
				BitmapFactory.Options bfOptions=new BitmapFactory.Options();
				bfOptions.inDither=false;
				bfOptions.inPurgeable=true;
				bfOptions.inInputShareable=true;
				
				if(fis != null)
				{
					Bitmap image = BitmapFactory.decodeStream(fis, null, bfOptions);
					fis.close();
					
					iv.setImageBitmap(image);
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			iv.setImageResource(R.drawable.ps_header_img_port);
		}
	}
	
	private void setBgGradient()
	{
		View v = findViewById(R.id.root_container);
		
		// Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
		// anything it cannot parse.
		int startColour = Color.parseColor(appSettings.gradientTopColour);
		int endColour = Color.parseColor(appSettings.gradientBottomColour);
		
		int[] colors = {startColour, endColour};
		
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);  
		
		v.setBackgroundDrawable(gradient);
	}
	
	private void setBgColour(String colour)
	{
		View v = findViewById(R.id.root_container);
		
		v.setBackgroundColor(PS_Sollario.getColourCode(colour));
	}
	
	///////////////////////////
	// ANIMATION STUFF!      //
	///////////////////////////
	
	protected TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener()
	{
		@Override
		public void onTabChanged(String tabId)
		{	
			changeTheTab(tabId);
		}
	};

	protected void changeTheTab(String tabId)
	{
		// oldTab takes the previous lastTab before the switch. When application.tabSwitch returns
		// null, lastTab keeps its value, so goBack targets the tab before this attempt.
		oldTab = lastTab;
		
		showHideHeader(tabId);
		
		showHideBanner(tabId);

		String newTabId = application.tabSwitch(this, this, tabId);
		
		if(newTabId != null)
		{
			lastTab = newTabId;

			// The settings tab gets its cache size refreshed each time it is entered.
			if(lastTab.equalsIgnoreCase(SETTINGS_TAB))
				updateCacheSize();
		}

		if(Boolean.parseBoolean(getString(R.string.show_tab_animation)))
			animateView();			
	}

	protected void animateView()
	{
		View currentView = getTabHost().getCurrentView();
		currentView.setAnimation(inFromRightAnimation());
	}

	public void animateViewBack()
	{
		View currentView = getTabHost().getCurrentView();
		currentView.setAnimation(outToRightAnimation());
	}

	public Animation inFromRightAnimation()
	{
		// Moves the view from one parent width to the right (x from +1.0 to 0) to its place over
		// 240 ms, speeding up as it goes.
		Animation inFromRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(240);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	public Animation outToRightAnimation()
	{
		// Moves the view from one parent width to the left (x from -1.0 to 0) to its place over
		// 240 ms.
		Animation inFromLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(240);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	protected void showHideHeader(String tag)
	{
		if(tabInfos.containsKey(tag))
		{
			PS_TabInfo tabInfo = tabInfos.get(tag);

			View header = findViewById(R.id.ps_main_banner_container);
			
			if(header != null)
			{
				if(tabInfo.showHeader)
					header.setVisibility(View.VISIBLE);
				else
					header.setVisibility(View.GONE);
			}
		}
	}
	

	/**
	 * Acts only for known tags and only when an advert URL was loaded. The reader tab always hides
	 * the banner, and other tabs apply the network, size and orientation rule.
	 */
	private void showHideBanner(String tag)
	{
		if(tabInfos.containsKey(tag))
		{
			if(showBanner)
			{
				if(tag.equals(READER_TAB))
					hideBanner();
				else
					showHideBanner();
			}
		}
	}
	
	private void showHideBanner() 
	{
		// The banner shows only with a network connection and either an extra-large tablet or
		// portrait orientation. Every other case hides it.
		if(application.isNetworkAvailable() && showBanner)
		{
			if(application.isXLargeTab)
			{
				showBanner();
				return;
			}

			if(!application.isLandscape())
			{
				showBanner();
				return;
			}
		}

		hideBanner();
	}
	
	private void showBanner() 
	{
		if(bannerAd != null){
			bannerAd.setVisibility(View.VISIBLE);
		}
	}

	private void hideBanner() 
	{
		if(bannerAd != null){
			bannerAd.setVisibility(View.GONE);
		}
	}
	
	///////////////////////////
	// GO BACK TO LAST TAB   //
	///////////////////////////
	
	public void goBack()
	{
		// When accessDeniedFlag is set, goBack clears it and returns to oldTab, the tab before the
		// last accepted one, if that tab exists. Otherwise it returns to lastTab, and it does
		// nothing while both are null.
		if(accessDeniedFlag)
		{
			accessDeniedFlag = false;
			
			if(oldTab != null)
			{
				tabHost.setCurrentTabByTag(oldTab);
				return;
			}
		}
		
		if(lastTab != null)
			tabHost.setCurrentTabByTag(lastTab);
	}

	///////////////////////////
	// RESUME BEHAVIOUR      //
	///////////////////////////

	public boolean accessDeniedFlag = false;

	/**
	 * Set by setResetFlag and never cleared in this class, so every resume after it calls goBack.
	 */
	boolean resetFlag = false;

	@Override
	protected void onResume()
	{
		Log.i(TAG, "TABHOST: onresume");
		
		super.onResume();

		if(validityCheck() && resetFlag)
			goBack();
		
		try
		{
			// lastTab is null until the first accepted switch. The catch absorbs the exception
			// that null would raise here.
			if(lastTab.equalsIgnoreCase(SETTINGS_TAB))
				updateCacheSize();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void updateCacheSize()
	{
		try
		{	
			// The cast throws if the settings tag holds another activity class, and the catch only
			// logs it.
			PS_SettingsTab settings = (PS_SettingsTab)getLocalActivityManager().getActivity(PS_TabHostActivity.SETTINGS_TAB);
			
			if(settings != null)
				settings.updateCacheSize();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void setResetFlag () 
	{
		resetFlag = true;
	}

	///////////////////////////
	// DESTROY BEHAVIOUR     //
	///////////////////////////

	private PS_GoogleAnalytics googleAnalytics;

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "ondestroy");
		super.onDestroy();

		// Analytics stops first, then subclass teardown runs, and then the application is told to
		// destroy and to drop its reference to this host.
		if(googleAnalytics != null)
		{
			googleAnalytics.track_app_close ();
			googleAnalytics.stop();
		
			googleAnalytics = null;
		}
		
		doDestroying ();
		
		application.destroy();
		application.setTabActivity(null);
		// Fields are nulled after super.onDestroy, so nothing here may use them again.
		application = null;
		tabHost = null;
		publications = null;
		appSettings = null;		
	}
	
	protected void doDestroying ()
	{
	
	}

	
	
}
