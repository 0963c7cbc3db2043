package com.sollario.android.reader.framework.activities.tabs.titles;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;

import java.util.ArrayList;

/**
 * Lists the publications by name; a tap selects that publication and opens the archive tab on it.
 */
public class PS_TitlesTab extends Activity
{
	protected PS_Application application;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ps_titles);

		application = (PS_Application) getApplication();

		// Settings must have been stored, since getPublications returns null until then.
		ArrayList<PS_Publication> publications = application.getPublications();

		// names keeps the order of getPublications, so a tapped position is used directly as
		// selectedPublication.
		String[] names = new String[publications.size()];
		for(int i = 0; i < publications.size(); i++)
		{
			names[i] = publications.get(i).name;
		}

		ListView lv = (ListView) findViewById(android.R.id.list);

		lv.setAdapter(application.newListAdapter(this, names));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The archive reloads on resume when the selected publication changed.
				application.selectedPublication = position;
				application.getTabActivity().openArchiveTab();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// delegate the back press to the parent tab group
		getParent().onBackPressed();
	}
}
