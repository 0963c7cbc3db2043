/*
 * A gallery screen of covers with three optional buttons. onCreate sets the layout, looks up the
 * application, its settings and the gallery, then calls doCreate. initialise must come after that,
 * because it puts the adapter and click listener on the gallery found there and shows or hides the
 * buttons.
 */
package com.sollario.android.reader.framework.coverflow;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;

/**
 * Tab showing a gallery of covers (ps_archive) with the read, download and list buttons; subclasses
 * supply the adapter and what a tap on a cover does.
 */
public abstract class CoverFlowTab extends Activity
{
	protected PS_Application application;
	protected PS_AppSettings appSettings;
	protected Handler handler;
	protected Gallery coverFlow;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ps_archive);

		application = (PS_Application) getApplication();
		appSettings = application.getAppSettingsManager().getAppSettings();
		handler = new Handler();
		coverFlow = (Gallery) findViewById(R.id.coverflow);

		// Runs last, so a subclass can already use every field above inside it.
		doCreate();
	}

	protected void doCreate()
	{
	}

	protected void initialise()
	{
		// initialise asks getAdapter for a new adapter on each call; a null listener leaves taps
		// on covers without effect.
		coverFlow.setAdapter(getAdapter());
		coverFlow.setOnItemClickListener(getOnItemClickListener());

		setUpButtons();
	}

	protected void setUpButtons()
	{
		showButton(R.id.cover_read_button, R.string.ps_show_read_button);
		showButton(R.id.cover_download_button, R.string.ps_show_download_button);
		showButton(R.id.cover_list_button, R.string.ps_show_listview_button);
	}

	private void showButton(int buttonId, int showStringId)
	{
		View button = findViewById(buttonId);

		// Only text that parses as true, in any case, shows the button; any other text hides it
		// with GONE, so it takes no space.
		if(Boolean.parseBoolean(getString(showStringId)))
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);
	}

	protected abstract CoverAdapter getAdapter();

	protected AdapterView.OnItemClickListener getOnItemClickListener()
	{
		return null;
	}

	/**
	 * Back goes to the activity that hosts this tab, which must not be null.
	 */
	@Override
	public void onBackPressed()
	{
		// delegate the back press to the parent tab group
		getParent().onBackPressed();
	}
}
