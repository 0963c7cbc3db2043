package com.sollario.android.reader.framework.core;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A screen part shown as a view inside a tab; the hosting activity forwards its lifecycle.
 */
public class PS_Module extends FrameLayout
{
	public PS_Module(Context context)
	{
		super(context);
	}

	/**
	 * The lifecycle hooks do nothing by default; subclasses override the ones they need.
	 */
	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onDestroy()
	{
	}
}
