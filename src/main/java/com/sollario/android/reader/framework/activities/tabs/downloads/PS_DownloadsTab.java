/*
 * Hosts a downloads module as the whole content of the tab and forwards resume, pause and destroy
 * to it. The tab host can switch the module between its page list and its edition list.
 */
package com.sollario.android.reader.framework.activities.tabs.downloads;

import android.app.Activity;
import android.os.Bundle;

import com.sollario.android.reader.framework.activities.tabs.downloads.module.PS_DownloadsModule;
import com.sollario.android.reader.framework.core.PS_Application;

/*
 * This activity displays the downloads tab inside its parent tab group.
 */
public class PS_DownloadsTab extends Activity{
	protected PS_DownloadsModule module;

	@Override
	protected void onCreate(Bundle bundle){
		super.onCreate(bundle);
		// The module has to exist before setContentView, which takes it as the content view.
		setUpModule();
		setContentView(module);
	}

	public void setUpModule(){
		module = new PS_DownloadsModule(this, (PS_Application) getApplication());
	}

	@Override
	protected void onResume() {
		super.onResume();
		module.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		module.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		module.onDestroy();
		// Dropped after its own destroy so the tab keeps no reference to a destroyed module.
		module = null;
	}

	@Override
	public void onBackPressed() {
		// delegate the back press to the parent tab group
		this.getParent().onBackPressed();
	}

	public void showPageDownloads(){
		module.openPages();
	}

	public void showEditionsDownloads(){
		module.openEditions();
	}
}
