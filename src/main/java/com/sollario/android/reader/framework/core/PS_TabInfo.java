package com.sollario.android.reader.framework.core;

/**
 * What the tab host needs to add one tab: its tag, label, icon, activity class and whether the
 * header shows above it.
 */
public class PS_TabInfo
{
	public String TAG;
	public String label;
	public int icon;
	/**
	 * This is the activity class the tab host starts for this tab.
	 */
	public Class c;
	public boolean showHeader;
}
