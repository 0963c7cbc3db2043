// Stand-in for the Twitter sharing wrapper (com.twitter.android.TwitterWrapper): no sign-in and
// nothing is posted; post() shows a dialog with the text.
package com.twitter.android;

import android.app.AlertDialog;
import android.content.Context;

public class TwitterWrapper {

	public TwitterWrapper(Context context, boolean fullScreen, String consumerKey, String consumerSecret) {
	}

	public void post(Context context, String text) {
		new AlertDialog.Builder(context)
				.setTitle("Twitter")
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
