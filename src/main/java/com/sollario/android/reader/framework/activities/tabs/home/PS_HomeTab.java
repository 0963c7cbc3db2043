package com.sollario.android.reader.framework.activities.tabs.home;

import android.app.Activity;

/*
 * Home tab; the tab host adds it only when the application shows a home tab.
 */
public class PS_HomeTab extends Activity{
	/**
	 * False until the tab host calls setActive.
	 */
	protected boolean active;

	/**
	 * Told by the tab host whether the tab is active while it rebuilds its tabs.
	 */
	public void setActive(boolean active){
		this.active = active;
	}
}
