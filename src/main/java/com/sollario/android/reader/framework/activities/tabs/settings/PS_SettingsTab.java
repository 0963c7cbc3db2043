package com.sollario.android.reader.framework.activities.tabs.settings;

import android.app.Activity;
import android.os.Bundle;

import com.sollario.android.reader.framework.activities.tabs.settings.module.PS_SettingsModule;
import com.sollario.android.reader.framework.core.PS_Application;

/*
 * This activity displays the settings tab inside its parent tab group.
 */
public class PS_SettingsTab extends Activity{
	protected PS_SettingsModule module;
	
	@Override
	protected void onCreate(Bundle bundle){
		super.onCreate(bundle);
		// The module must exist before setContentView, which shows it.
		setUpModule();
		setContentView(module);
	}
	
	public void setUpModule(){
		module = new PS_SettingsModule(this, (PS_Application) getApplication());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the module release its references before the field is cleared; later
		// updateCacheSize calls then do nothing.
		module.onDestroy();
		module = null;
	}


	@Override
	public void onBackPressed() {		
		// delegate the back press to the parent tab group
		this.getParent().onBackPressed();
	}
	
	public void updateCacheSize(){
		if (this.module != null){
			this.module.updateCacheSize();
		}
	}
	
}
