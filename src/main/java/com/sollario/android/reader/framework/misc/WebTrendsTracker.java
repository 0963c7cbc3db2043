package com.sollario.android.reader.framework.misc;

import android.content.Context;
import android.util.Log;

import com.sollario.android.reader.framework.R;

/**
 * Reader events for the web analytics service, sent only when ps_use_webtrends is true. The service
 * itself is not part of this project, so the events are written to the log.
 */
public class WebTrendsTracker
{
	private static final String TAG = "WebTrendsTracker";

	public static void trackWebTrendsPageNumber(Context context, String type, String title, String section, String event, String value)
	{
		// The two trackers differ only in the value's label, "page" here and "term" for searches.
		track(context, type, title, section, event, "page", value);
	}

	public static void trackWebTrendsSearch(Context context, String type, String title, String section, String event, String value)
	{
		track(context, type, title, section, event, "term", value);
	}

	private static void track(Context context, String type, String title, String section, String event, String valueName, String value)
	{
		if(context.getResources().getBoolean(R.bool.ps_use_webtrends))
		{
			// A line looks like "open: issue=Title, section=News, page=5".
			Log.i(TAG, event + ": " + type + "=" + title + ", section=" + section + ", " + valueName + "=" + value);
		}
	}
}
