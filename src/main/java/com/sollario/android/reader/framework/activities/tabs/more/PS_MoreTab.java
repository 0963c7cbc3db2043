/*
 * Shows a two-item list for downloads and settings and, on a tap, builds the matching module and
 * flips to it. The single module field holds the module on show; while it is set, the activity
 * forwards resume, pause and destroy to it, and back closes it instead of leaving the tab. A
 * module is built anew on every tap and destroyed on close, so none survives a return to the list.
 */
package com.sollario.android.reader.framework.activities.tabs.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.downloads.module.PS_DownloadsModule;
import com.sollario.android.reader.framework.activities.tabs.settings.module.PS_SettingsModule;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Module;

/**
 * Stands for the downloads and settings tabs when there are several titles: flipper child 0 is the
 * list, a tap shows the chosen module as child 1 and back returns to the list.
 */
public class PS_MoreTab extends Activity
{
	protected PS_Application application;
	protected ViewFlipper flipper;
	protected PS_Module module;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ps_more);

		application = (PS_Application) getApplication();

		flipper = (ViewFlipper) findViewById(R.id.more_view_flipper);

		String[] items = new String[] { getString(R.string.ps_namedownloads), getString(R.string.ps_namesettings) };

		ListView lv = (ListView) findViewById(R.id.more_list);

		lv.setAdapter(application.newListAdapter(this, items));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position follows the items array: 0 is downloads and any other row is settings.
				if(position == 0)
					showModule(new PS_DownloadsModule(PS_MoreTab.this, application));
				else
					showModule(new PS_SettingsModule(PS_MoreTab.this, application));
			}
		});
	}

	protected void showModule(PS_Module newModule)
	{
		module = newModule;
		flipper.addView(module);
		// The new module gets onResume here because the activity is already resumed and will not
		// call it again.
		flipper.setDisplayedChild(1);
		module.onResume();
	}

	protected void closeModule()
	{
		// Pause before destroy follows the activity lifecycle order; the list is shown before the
		// view is removed so the flipper never displays a child that is gone.
		module.onPause();
		module.onDestroy();
		flipper.setDisplayedChild(0);
		flipper.removeView(module);
		module = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(module != null)
			module.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(module != null)
			module.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(module != null)
			module.onDestroy();
		module = null;
	}

	@Override
	public void onBackPressed()
	{
		if(module != null)
			closeModule();
		else
			// delegate the back press to the parent tab group
			getParent().onBackPressed();
	}
}
