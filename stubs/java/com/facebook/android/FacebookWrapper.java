// Stand-in for the Facebook sharing wrapper (com.facebook.android.FacebookWrapper): no sign-in and
// nothing is posted; share() shows a dialog with what would be posted.
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

public class FacebookWrapper {

	public FacebookWrapper(String apiKey) {
	}

	public void share(Context context, String link, String thumb, String description, String caption) {
		new AlertDialog.Builder(context)
				.setTitle("Facebook")
				.setMessage(description + "\n" + link + "\n" + caption + "\n" + thumb)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public void onComplete(int requestCode, int resultCode, Intent data) {
	}
}
