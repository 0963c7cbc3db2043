/*
 * Runs an in-edition text search against a remote service, lists the hits and returns the chosen
 * hit's edition id and page to the caller. The query comes from the text field. The user can fill
 * it, or a "term" extra can fill it and start a search as soon as the activity is created. search
 * builds the URL, shows a progress dialog and fetches the response asynchronously. The callback
 * parses the XML, fills or refreshes the list adapter and switches the flipper between its results
 * child and its empty child. Closing by button, by outside touch or by picking a result goes
 * through finish, which hides the soft keyboard.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.android.reader.framework.misc.WebTrendsTracker;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResult;
import com.sollario.android.reader.framework.xml.searchresults.PS_SearchResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PS_SearchBox extends Activity
{
	/**
	 * Sent as the result code, together with the "eid" and "pnum" extras, when a hit is picked.
	 */
	public static int SEARCH_RESULT_CODE = 1986;
	
	protected static String searchService = "http://search.reader-service.example/android.aspx";
	
	/**
	 * The term is URL-encoded as UTF-8 with spaces written as %20, so "red car" becomes
	 * "red%20car". A literal plus in the term stays encoded as %2B, because the replace only
	 * touches the pluses that stand for spaces.
	 */
	protected static String buildSearchUrl(String term, String eid, boolean publicationSearch)
	{
		try
		{
			term = URLEncoder.encode(term, "UTF-8").replace("+", "%20");
		}
		catch(UnsupportedEncodingException e)
		{
			// This fallback encodes only spaces; other characters pass through unchanged.
			term = term.replace(" ", "%20");
		}
		String url = searchService + "?q=" + term + "&eid=" + eid;
		// search always passes false, so its requests carry t=e.
		if(publicationSearch)
			url += "&t=p";
		else
			url += "&t=e";

		url += "&p=0&rp=50&f=360&s=r";

		Log.d("Sam",""+url);
		return url;
	}
	
	protected PS_Application application;
	
	protected String editionGuid;
	protected String editionName;

	public interface SearchClickListener 
	{  
	    void click(String eid, int pnum);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Window features and flags are set before setContentView, as Android requires for
		// requestWindowFeature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		setContentView(R.layout.ps_search_box);
		
		super.onCreate(savedInstanceState);
		
		application = (PS_Application) getApplication();
		
		editionGuid = getIntent().getExtras().getString("eid");
		editionName = getIntent().getExtras().getString("editionName");

		TextView tvCustomTitle = (TextView) findViewById(R.id.ps_custom_title);
		tvCustomTitle.setText("Search");
		
		final EditText et = (EditText) findViewById(R.id.ps_search_text);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				//Search when the search button on the keyboard is pressed
			    if(actionId == EditorInfo.IME_ACTION_SEARCH) 
			    {
			        // search ignores its View argument, so null is passed on paths that are not a
			        // button click.
			        search(null);
		        	return true;                                                  
			    }
			    return false;                              
			}
		});
		
		String term = getIntent().getExtras().getString("term");
		if(term != null)
		{
			//Ensures that the keyboard will not be loaded on initialisation
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			// The field is filled first because search reads its term from the field, not from the
			// extra.
			et.setText(term);
			search(null);
			et.clearFocus();
			
			//Hide the keyboard again after a short delay
			et.postDelayed(new Runnable() 
			{
				@Override
				public void run()
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				}
				
			}, 500);

		}
		
	}
	
	public void close(final View v)
	{
		finish();
	}
	
	public void search(final View v)
	{
		EditText et = (EditText) findViewById(R.id.ps_search_text);
		String term = et.getText().toString();

		// This tracking runs on every call, including an empty term, while the application-level
		// trackSearch below runs only for non-empty terms.
		trackSearch(term);
		
		if(term.length() > 0)
		{
			application.trackSearch(term);

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(application.getResources().getString(R.string.str_searching));
			progressDialog.show();
			
			// Retrieve
			PS_HttpRetriever retriever = new PS_HttpRetriever(this, buildSearchUrl(term, editionGuid, false), new PS_HttpRetriever.HttpRetrieverListener() 
			{				
				@Override
				public void finished(String xml)
				{
					//If this activity is finishing don't run the action
					if(!isFinishing())
					{
						progressDialog.dismiss();
						
						PS_XmlParser parser = new PS_XmlParser();
						PS_SearchResults results = parser.parseSearchResultsResponse(xml);
						
						final ListView lv = (ListView) findViewById(R.id.ps_search_results_lv);
						
						BaseAdapter ba = (BaseAdapter) lv.getAdapter();
						// The first search installs an adapter from retrieveAdapter. Later
						// searches reuse it, swap in the new list and notify, so any override of
						// retrieveAdapter must return a PS_SearchAdapter or the cast below fails.
						if(ba == null)
						{
							ba = retrieveAdapter(results);
							lv.setAdapter(ba);
						}
						else
						{
							((PS_SearchAdapter)ba).setResults(results.results);
							((PS_SearchAdapter)ba).notifyDataSetChanged();
						}
						
						// Setup item click
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
							{
								// Reads the adapter from the parent, so the hit comes from the
								// latest result list even though this listener is replaced on each
								// search.
								PS_SearchAdapter thisAdapter = (PS_SearchAdapter) parent.getAdapter();
								PS_SearchResult result = thisAdapter.getItem(position);
								
								Intent intent = new Intent();
								intent.putExtra("eid", result.eid);
								intent.putExtra("pnum", result.pnum);
								setResult(SEARCH_RESULT_CODE, intent);
								
								finish();
							}
						});
						ViewFlipper flipper = (ViewFlipper) findViewById(R.id.ps_results_flipper);
						
						// With zero hits the flipper switches to child 1; any hit, even a single
						// one, brings back child 0.
						if(results.results.size()<=0)
						{
							flipper.setDisplayedChild(1);
						}
						else
						{
							flipper.setDisplayedChild(0);
						}
					}						
				}
				
				@Override
				public void cancelled() 
				{
					
				}
			});
			
			retriever.execute();
		}
	}
	
	
	
	protected void trackSearch(String term)
	{
		String type = "Edition_Name";
		String sectionName = "Paper";
		String event = "Search_Entered";
		String title = editionName;
		
		WebTrendsTracker.trackWebTrendsSearch(this, type, title, sectionName, event, term);
	}

	/**
	 * Overridable factory for the results adapter, called only while the list has no adapter yet.
	 */
	protected BaseAdapter retrieveAdapter(PS_SearchResults results)
	{
		return new PS_SearchAdapter(results.results, this, (PS_Application)getApplication());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    if (MotionEvent.ACTION_OUTSIDE == event.getAction())
	    {
	        finish();
	        return true;
	    }
	    else 
	    {
	        return super.onTouchEvent(event);
	    }

	}
	
	@Override
	public void finish()
	{
		EditText et = (EditText) findViewById(R.id.ps_search_text);
		// Hides the keyboard before the window goes away, covering every close path, including a
		// picked result.
		InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		
		super.finish();
	}
}
