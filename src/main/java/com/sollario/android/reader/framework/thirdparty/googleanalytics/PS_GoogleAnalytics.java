/*
 * Records reader events (opened editions, viewed pages, searches, shares, atex objects and app
 * close) as a category, an action and a label. Every event passes through trackEvent, which writes
 * one log line tagged with the tracking code. The code is the only state: initialize sets it,
 * isInitialized tests it and stop clears it.
 */
package com.sollario.android.reader.framework.thirdparty.googleanalytics;

import android.content.Context;
import android.util.Log;

import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler.AtexObject;

/**
 * The app's analytics tracker. The analytics service is not part of this project: once initialised
 * with a tracking code, each event is written to the log.
 */
public class PS_GoogleAnalytics
{
	private static final String TAG = "PS_GoogleAnalytics";

	private String code;

	public void initialize(String code, Context context)
	{
		this.code = code;
		Log.i(TAG, "[" + code + "] start " + context.getPackageName());
	}

	public boolean isInitialized()
	{
		return code != null;
	}

	public void trackEdition(String pguid, String eguid)
	{
		trackEvent("Edition", "Open", pguid + "/" + eguid);
	}

	public void trackPage(String editionName, String page, boolean downloaded)
	{
		// Downloaded pages go under their own category, with the edition name as the action and
		// the page as the label.
		trackEvent(downloaded ? "Page_Downloaded" : "Page", editionName, page);
	}

	public void trackSearch(String term)
	{
		trackEvent("Search", "Term", term);
	}

	public void trackFacebookShare(String pguid, String eguid, int page)
	{
		trackEvent("Share", "Facebook", pguid + "/" + eguid + "/" + page);
	}

	public void trackEmailShare(String pguid, String eguid, int page)
	{
		trackEvent("Share", "Email", pguid + "/" + eguid + "/" + page);
	}

	public void trackTwitterShare(String pguid, String eguid, int page)
	{
		trackEvent("Share", "Twitter", pguid + "/" + eguid + "/" + page);
	}

	public void trackAtexObject(AtexObject object)
	{
		// The label uses AtexObject.toString(), which gives its url, so an object on page 3 with
		// url u logs "3: u".
		trackEvent("Atex", object.type, object.pnum + ": " + object);
	}

	public void track_app_close()
	{
		trackEvent("App", "Close", null);
	}

	public void stop()
	{
		Log.i(TAG, "[" + code + "] stop");
		code = null;
	}

	private void trackEvent(String category, String action, String label)
	{
		// Events are logged whether or not initialize has run; before it, or after stop, the tag
		// shows [null].
		Log.i(TAG, "[" + code + "] " + category + " / " + action + " / " + label);
	}
}
