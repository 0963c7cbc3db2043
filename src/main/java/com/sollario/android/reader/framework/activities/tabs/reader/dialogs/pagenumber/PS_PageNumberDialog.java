/*
 * Shows a small page-jump dialog that reads a page count from the launching intent, lets the user
 * type a page number and returns it. Both the keyboard Go action and go(View) pass the typed text
 * to go(String), which checks the number against that count. An accepted number is sent back under
 * the extra "pnum" with RESULT_CODE, and the activity closes. Every close path runs through the
 * overridden finish, which hides the soft keyboard first.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.dialogs.pagenumber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;

public class PS_PageNumberDialog extends Activity
{
	/**
	 * Passed to setResult as the result code, so the caller can tell this dialog's answer apart
	 * from the other reader dialogs' answers.
	 */
	public static int RESULT_CODE = 1989;
	private int pageCount;
	private PS_Application application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Callers pass in the page count as an extra
		if(getIntent().getExtras() != null)
		{
			if(getIntent().getExtras().containsKey("pageCount"))
			{
				// Must come before setContentView, because window features cannot be requested
				// once content has been added.
				requestWindowFeature(Window.FEATURE_NO_TITLE);

				pageCount = getIntent().getExtras().getInt("pageCount");
				
				getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
				getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

				setContentView(R.layout.ps_page_number_dialog);
				
				application = (PS_Application) getApplication();

				TextView tv = (TextView) findViewById(R.id.tv_page_count);
				// With pageCount 12 the label reads "/ 12", placed next to the input field.
				tv.setText("/ " + pageCount);
				
				final EditText et = (EditText) findViewById(R.id.et_page_num);
				et.setOnEditorActionListener(new TextView.OnEditorActionListener() 
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
					{
						if(actionId == EditorInfo.IME_ACTION_GO)
						{
							// The action counts as handled only when the page is accepted; invalid
							// text returns false and the dialog stays open.
							return go(v.getText().toString());
						}
						return false;                              
					}
				});
			}
			else
			{
				finish();
			}
		}
	}
	
	public void go(final View v)
	{
		EditText et = (EditText) findViewById(R.id.et_page_num);
		if(et != null)
			go(et.getText().toString());
	}
	
	/**
	 * Returns true only when the text parses and the number falls between 1 and pageCount
	 * inclusive. For example, with pageCount 12, the input "12" is accepted and "13" is rejected.
	 * Empty or non-numeric text returns false and leaves the dialog open.
	 */
	private boolean go(String text)
	{
		boolean success = false;
		int pnum;
		try
		{
			// Text such as "", "abc" or a value beyond int range throws NumberFormatException,
			// which is caught below.
			pnum = Integer.parseInt(text);
		}
		catch(Exception ex)
		{
			return success;
		}

		if(pnum <= pageCount && pnum >= 1)
		{
			Intent result = new Intent();
			result.putExtra("pnum", pnum);
			setResult(RESULT_CODE, result);

			finish();
			success = true;
		}
		return success;
		
	}

	public void close(final View v)
	{
		finish();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    // A tap outside the dialog closes it.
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

	@Override
	public void finish()
	{
		EditText et = (EditText) findViewById(R.id.et_page_num);
		// The layout is not set when finishing early from onCreate
		if(et != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
		
		super.finish();
	}

}
