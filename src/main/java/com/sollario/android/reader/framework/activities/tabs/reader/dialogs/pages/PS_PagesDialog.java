/*
 * Shows a grid of page thumbnails for an edition and returns the page the user taps. onCreate
 * reads the "eid" and "pageCount" extras, then sets up the window and adapter through the
 * overridable setDialogSize and getAdapter hooks. A tap sets PAGES_RESULT_CODE with "pnum" and
 * finishes. A touch outside the window also finishes it.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;

public class PS_PagesDialog extends Activity
{

	public static int PAGES_RESULT_CODE = 1987;
	
	public PS_Application application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ps_pages_box);
		
		super.onCreate(savedInstanceState);
		
		String eid = getIntent().getExtras().getString("eid");
		int pageCount = getIntent().getExtras().getInt("pageCount");
		
		getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		// Empty here; it is a hook for subclasses to size the window after the layout is set.
		setDialogSize();
		
		// Assigned before getAdapter so the adapter receives a non-null application, which it
		// later uses to build thumbnail URLs and load images.
		application = (PS_Application) getApplication();
		BaseAdapter adapter = getAdapter(eid, pageCount);
		
		GridView gv = (GridView) findViewById(R.id.ps_pages_grid);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Intent intent = new Intent();
				// Positions are 0-based and pages are 1-based, so tapping the first cell (position
				// 0) returns page 1.
				intent.putExtra("pnum", position+1);
				setResult(PAGES_RESULT_CODE, intent);
				
				finish();
			}
		});
	}
	
	protected void setDialogSize()
	{
	}
	
	protected BaseAdapter getAdapter(String eid, int pageCount)
	{
		return new PS_PagesDialogAdapter(this, application, eid, pageCount);
	}

	public void close(final View v)
	{
		finish();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    // ACTION_OUTSIDE is sent because of FLAG_WATCH_OUTSIDE_TOUCH.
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
	
}
