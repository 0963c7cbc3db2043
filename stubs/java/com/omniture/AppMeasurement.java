// Stand-in for the analytics SDK (com.omniture.AppMeasurement): nothing is sent; track() writes the
// tracked names to the log.
package com.omniture;

import android.app.Application;
import android.util.Log;

public class AppMeasurement {

	public String account;
	public String trackingServer;
	public boolean debugTracking;
	public boolean ssl;
	public String pageName;
	public String hier1;

	public AppMeasurement(Application application) {
	}

	public void track() {
		Log.i("AppMeasurement", "track " + account + ": pageName=" + pageName + ", hier1=" + hier1);
	}

	public void clearVars() {
		pageName = null;
		hier1 = null;
	}
}
