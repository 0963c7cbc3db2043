/*
 * Shows an advert page full screen while a countdown text ticks down once a second, and closes
 * itself when the count reaches zero, when the text is tapped or when a local kill broadcast
 * arrives. Each of these paths ends in finish(). onDestroy stops the pending tick and unregisters
 * the receiver, so neither one outlives the screen.
 */
package com.sollario.android.reader.framework.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;

/**
 * Full-page advert: shows the page at urlTarget for timeDelay seconds with a countdown, and closes
 * earlier on a tap of the countdown text or when SPLASH_KILL_INTENT is broadcast locally.
 */
public class PS_FullPageAd extends Activity
{
	public static final String SPLASH_KILL_INTENT = "com.sollario.android.reader.framework.SPLASH_KILL";

	private Handler handler = new Handler();
	private TextView countdown;
	private int secondsLeft;

	private BroadcastReceiver killReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};

	/**
	 * Each run shows the current count and then lowers it, so timeDelay 3 shows (3), (2) and (1) a
	 * second apart and closes on the fourth run, three seconds in; a missing or zero timeDelay
	 * closes on the very first run.
	 */
	private Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if(secondsLeft <= 0)
			{
				finish();
			}
			else
			{
				countdown.setText(getString(R.string.str_close) + " (" + secondsLeft + ")");
				secondsLeft--;
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ps_fullpagead);

		String url = getIntent().getStringExtra("urlTarget");
		secondsLeft = getIntent().getIntExtra("timeDelay", 0);

		WebView webView = (WebView) findViewById(R.id.ps_fullpagead_webview);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		countdown = (TextView) findViewById(R.id.ps_fullpagead_textview);
		countdown.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, new IntentFilter(SPLASH_KILL_INTENT));

		// Run once directly so the first count shows at once; every later run comes from
		// postDelayed.
		tick.run();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		handler.removeCallbacks(tick);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);
	}
}
