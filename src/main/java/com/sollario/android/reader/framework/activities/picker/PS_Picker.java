/*
 * Shows the list of strings passed in the launching intent and returns the index of the tapped row
 * as the activity result. The intent's "mode" extra chooses between two title texts. Every way out
 * (a tap, the close handler or back) goes through finishActivity, so the reverse slide animation
 * always plays.
 */
package com.sollario.android.reader.framework.activities.picker;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;

public class PS_Picker extends Activity
{
	public final static int EDITION_MODE = 0;
	public final static int TITLE_MODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		overridePendingTransition(R.anim.animation_enterup, R.anim.animation_leaveup);
		
		setContentView(R.layout.ps_picker);

		// This default result stays when the user leaves without tapping a row. A tap overwrites
		// it with the row index, so callers read the result code as the chosen position.
		setResult(-1);

		// The launching intent must carry extras, and the "strings" array fills the list rows.
		String[] strings = getIntent().getExtras().getStringArray("strings");
		int mode = getIntent().getExtras().getInt("mode");

		TextView tv = (TextView)findViewById(R.id.ps_picker_title);
		PS_Application application = (PS_Application)getApplication();
		Resources res = getResources();
		
		// Any other mode value leaves the title text as the layout set it.
		switch (mode)
		{
			case EDITION_MODE:
				tv.setText(res.getString(R.string.str_list_of_editions));
				break;

			case TITLE_MODE:
				tv.setText(res.getString(R.string.str_list_of_titles));
				break;
				
			default:
				break;
		}

		ListView lv = (ListView)findViewById(R.id.picker_list);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.ps_picker_list_item, R.id.picker_list_item_tv, strings);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,  View view, int position, long id)
			{
				PS_Picker.this.setResult(position);

				PS_Picker.this.finishActivity();
			}
		});
	}

	public void close(View view)
	{

		finishActivity();

	}

	private void finishActivity()
	{
		finish ();

		overridePendingTransition(R.anim.animation_leaveup_back, R.anim.animation_enterup_back);
	}

	@Override
	public void onBackPressed()
	{

		finishActivity ();

	}
}
