/*
 * Builds the settings screen as a view: it inflates the settings layout, recolors its text, wires
 * each button, and shows how many bytes the app's cache directory holds. Feedback takes one of two
 * paths. With no diagnostic log it opens an email send intent at once. With a log and a network, a
 * background thread posts the log as a multipart request, reads a report id and location from the
 * JSON reply, and hands them back to the UI thread to build the same email. The owning activity
 * calls updateCacheSize and onDestroy from outside.
 */
package com.sollario.android.reader.framework.activities.tabs.settings.module;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Module;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.subscriptionsdk.TXLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PS_SettingsModule extends PS_Module{
	private PS_AppSettings appSettings;
	protected Context context;
	private PS_Application application;
	/**
	 * Target of the diagnostics upload; as a non-final static it is read each time an upload
	 * thread builds its request.
	 */
	public static String POSTURL = "https://mobileapi.newsreader.example/api/google/report";
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the application reference; the settings tab calls this from its own onDestroy
		// before releasing the module.
		application = null;
	}
	
	public void updateCacheSize(){
		try{
			File cacheDir = context.getCacheDir();
	        long cacheSize = dirSize(cacheDir);
	        String cache;
	        // Sizes are truncated by integer division, so 1536 bytes shows "1KB" and 5,000,000
	        // bytes shows "4MB" (5,000,000/1024 = 4882, then /1024 = 4).
	        if (cacheSize < 1024){
	        	cache = Long.toString(cacheSize) + "B";
	        }else if (cacheSize < (1024*1024)){
	        	cache = Long.toString(cacheSize/1024) + "KB";
	        }else if (cacheSize < (1024*1024*1024)){
	        	cache = Long.toString(cacheSize/1024/1024) + "MB";
	        }else {
	        	cache = Long.toString(cacheSize/1024/1024/1024) + "GB";
	        }
	        // The label view is looked up on each call, and a missing view leaves the label
	        // untouched.
	        TextView cacheText = (TextView)findViewById(R.id.settings_storage_button_desc);
	        if (cacheText != null){
		        cacheText.setText(getResources().getString(R.string.str_clear_all_application_data) + " (" + cache + ")");
	        }
		}catch (Exception e) {
	        e.printStackTrace();
		}
	}
		
	/**
	 * Constructor
	 * @param context the Context which this view is attached
	 * @param application the Application to which this view is attached
	 */
	public PS_SettingsModule(Context context, PS_Application application){
		super(context);
		this.application = application;
		this.context = context;
		// init runs last because it reads both application and context, which must already be
		// assigned.
		init();
	}
	
	/*
	 * Initialize the settings view
	 */
	public void init(){
		appSettings = application.getAppSettingsManager().getAppSettings();
		// Inflated with attachToRoot false and then added by hand, so this module becomes the
		// layout's parent.
		ViewGroup parentView = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.ps_settings, this, false);
		addView(parentView);
		// Recoloring runs before the buttons are wired and touches only the inflated layout's
		// TextViews.
		recurse(parentView);
		
        // One listener serves both dialog buttons, and only the positive one clears data; the
        // label is then set to "0B" directly instead of being measured again.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                    	application.clearData(context);
                    	TextView cacheText = (TextView)findViewById(R.id.settings_storage_button_desc);
        		        cacheText.setText(getResources().getString(R.string.str_clear_all_application_data) + " (" + "0B" + ")");
                        break;               
                    default:
                    	break;
                }
            }
        };
		
		View button = findViewById(R.id.settings_subs_button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String packageName = context.getApplicationContext().getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the store page for this app's own package name.
				intent.setData(Uri.parse("market://details?id=" + packageName));
				context.startActivity(intent);
			}});
		
		// The subscription button shows only when a subscription manager exists, the app uses
		// subscriptions and isGoogle is true; every other case hides it.
		if (application.getSubscriptionManager() != null){
			if (application.getSubscriptionManager().doesAppUseSubscription() && application.isGoogle()){
				button.setVisibility(View.VISIBLE);
			}else{
				button.setVisibility(View.GONE);
			}
		}else{
			button.setVisibility(View.GONE);
		}
		button = findViewById(R.id.settings_storage_button);
		button.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				 AlertDialog.Builder builder = new AlertDialog.Builder(context);
				 builder.setMessage(getResources().getString(R.string.str_are_you_sure_application_data)).setPositiveButton(getResources().getString(R.string.str_yes), dialogClickListener)
				     .setNegativeButton(getResources().getString(R.string.str_no), dialogClickListener).show();				
			}});
		
		button = findViewById(R.id.settings_feedback_button);
		button.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {			
				sendFeedback();
			}});
		
		button = findViewById(R.id.settings_terms_button);
		button.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Each link button reads its location from appSettings at click time and passes an
				// empty string as the third argument.
				application.showWebDialog(context, Uri.parse(appSettings.aboutlocation).toString(), "");	
			}});
		
		button = findViewById(R.id.settings_privacy_button);
		button.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				application.showWebDialog(context, Uri.parse(appSettings.privacylocation).toString(), "");	
			}});
		
		button = findViewById(R.id.settings_faq_button);
		button.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				application.showWebDialog(context, Uri.parse(appSettings.faqlocation).toString(), "");	
			}});
		
		// Fills in the cache label once the layout is in place.
		updateCacheSize();
	}
	
	/**
	 * Sends feedback to the designated feedback email address
	 */
	private void sendFeedback(){
		// A log file means uploading first, and that upload needs a network; with no log, the
		// email goes out with no report details.
		if (TXLogger.logExists(context)){
			if(application.isNetworkAvailable()){
				uploadDiagnosticsReport(TXLogger.getFile(context));
			}else{
				Toast.makeText(context, application.getString(R.string.str_no_network_available), Toast.LENGTH_SHORT).show();
			}
		}else{
			sendEmail();
		}
	}
	
	private void sendEmail(){
		// A 0 id and null location make sendEmail skip both report lines, since it only appends
		// them for an id above 0 and a non-null location.
		sendEmail(0, null);
	}

	/**
	 * Sends an email to feedback email recipients
	 * @param reportID the id of the uploaded diagnostic report
	 * @param reportLocation the location of the uploaded diagnostic report
	 */
	private void sendEmail(int reportID, String reportLocation){
		try{
		final String emailAddress = appSettings.ContactDeveloperEmail;
		String emailList[] = new String[]{emailAddress};
		
		String messageSubject = application.getFeedbackEmailSubject();
		String message = application.getFeedbackEmailBody();
		
		if (reportID > 0){
			message +=  "<br/>Diagnostic Report ID: " + reportID;
		}
		if (reportLocation != null){
			message += "<br/>Diagnostic Report Location: <a href=\"" + reportLocation + "\">" + reportLocation + "</a>";
		}
		// Html.fromHtml turns the body into plain text, so each <br/> becomes a line break and the
		// anchor is reduced to its visible text.
		message = Html.fromHtml(message).toString();
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/octet-stream");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,messageSubject);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, emailList);
		intent.putExtra(android.content.Intent.EXTRA_TEXT,message);		

		this.context.startActivity(intent);
		}catch (Exception e){
			e.printStackTrace();
			Toast.makeText(context, application.getString(R.string.str_no_email_client_found), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Uploads a diagnostic report to a remote service and then
	 * sends a feedback email with the returned report ID and location
	 * @param file the diagnostic report to upload.
	 */
	private void uploadDiagnosticsReport(final File file){
		// Show loading
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(application.getString(R.string.str_loading));
		progress.show();		
		// This Handler is bound to the thread that calls the method, the UI thread for a click, so
		// the toasts, the email and the dismissal posted from the worker all run there.
		final Handler handler = new Handler();
		// toasts must be shown on the UI thread
		final Runnable errorToast = new Runnable(){
			@Override
			public void run() {
				Toast.makeText(context, application.getString(R.string.str_error), Toast.LENGTH_SHORT).show();
			}};
		// Run in thread
		Thread logSenderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				FileInputStream fileInputStream = null;
				try {
					// Opening and closing the file only probes that it can be read; an IOException
					// posts the error toast, but the upload still goes ahead.
					fileInputStream = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				try {
					fileInputStream.available();
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					handler.post(errorToast);
				}	
		        HttpClient httpclient = new DefaultHttpClient();
		        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		        HttpPost httppost = new HttpPost(POSTURL);
		        
		        MultipartEntity mpEntity = new MultipartEntity();
		        try {
		        	mpEntity.addPart("udid", new StringBody(application.DEVICE_ID));
		        	mpEntity.addPart("bundle_id", new StringBody(application.PACKAGE_NAME));
		        	
		        	// The MIME type comes from the text after the last dot, so "diag.log" splits
		        	// into ["diag", "log"] and gives "log"; a name with no dot uses the whole
		        	// name.
		        	String[] filenameArray = file.getName().split("\\.");

			        String extension = filenameArray[filenameArray.length-1];
			        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			        
		        	ContentBody cbFile = new FileBody(file, mimeType);
		        	mpEntity.addPart("log", cbFile);
		        } catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					handler.post(errorToast);
				}
		        httppost.setEntity(mpEntity);
		        System.out.println("executing request " + httppost.getRequestLine());
		        HttpResponse response = null;
		        // If the request fails, the error toast is posted and response stays null, which
		        // skips the parsing below.
		        try {
					response = httpclient.execute(httppost);
				} catch (Exception e) {				
					handler.post(errorToast);
				} 
		        HttpEntity resEntity = null;
		        if (response != null) {
		        	resEntity = response.getEntity();
		        	System.out.println(response.getStatusLine());
		        }
		        if (resEntity != null) {
		        	try{
		        		final String responseStr = EntityUtils.toString(resEntity);
		        		resEntity.consumeContent();
		        		JSONObject json = new JSONObject(responseStr);
						// optInt yields 0 for a missing id, which sendEmail then leaves out, while
						// optString yields an empty string for a missing location, which is still
						// appended.
						final int reportId = json.optInt("report_id");
						final String reportLocation = json.optString("reportLocation");

						handler.post(new Runnable(){
							@Override
							public void run() {
								sendEmail(reportId, reportLocation);
							}});
		        	}catch (ParseException pe){
		        		pe.printStackTrace();
		        		handler.post(errorToast);
		        	}catch (IOException ioe){
		        		ioe.printStackTrace();
		        		handler.post(errorToast);
		        	} catch (JSONException e) {
						e.printStackTrace();
						handler.post(errorToast);
					}
		        }
		            
		        // Reached after the parse succeeds or any of its caught errors is handled; the
		        // connection manager is shut down on the worker, and the progress dialog is
		        // dismissed on the UI thread.
		        httpclient.getConnectionManager().shutdown();
		        handler.post(new Runnable(){
					@Override
					public void run() {
						progress.dismiss();
					}});
			}
		});
		logSenderThread.start();
	}
	
	/**
	 * Sets the text color of TextView elements
	 * in the settings screen at load time
	 * @param view the ViewGroup to recursively traverse.
	 */
	
	private void recurse(ViewGroup view){
		for (int x = 0; x < view.getChildCount(); x++){
			View childView = view.getChildAt(x);
			// Buttons extend TextView, so they are recolored here too; a TextView is never
			// descended into, and any other ViewGroup is searched recursively.
			if (childView instanceof TextView){
				((TextView)childView).setTextColor(application.getTextColor());
			}else if (childView instanceof ViewGroup){
				recurse((ViewGroup)childView);
			}
		}
	}
	
	 /**
	  * Returns 0 when the directory is missing; otherwise adds up the lengths of all files at
	  * every depth, so a 100-byte file plus a subdirectory holding a 50-byte file gives 150.
	  */
	 private static long dirSize(File dir) {
		    long result = 0;
		    if (dir.exists()){
			    File[] fileList = dir.listFiles();
			    for (int i = 0; i < fileList.length; i++) {
			      // Recursive call if it's a directory
			      if (fileList[i].isDirectory()) {
			        result += dirSize(fileList[i]);
			      } else {
			        // Sum the file size in bytes
			        result += fileList[i].length();
			      }
			    } 
		    }
		    return result; // return the file size
		  }

}
