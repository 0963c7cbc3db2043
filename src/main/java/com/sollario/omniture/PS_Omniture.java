/*
 * Wraps an AppMeasurement tracker: the constructor stores the account and tracking server, then
 * initOmniture builds the tracker from them. Track fills the hierarchy and page name, sends one
 * hit and clears the variables for the next hit.
 */
package com.sollario.omniture;

import android.app.Application;
import android.util.Log;

import com.omniture.AppMeasurement;

public class PS_Omniture {
	protected String omnitureAccount, omnitureTrackingServer;
	protected Application application;
	
	public PS_Omniture(Application _application, String _omnitureAccount, String _omnitureTrackingServer)
	{
		//Init variables
		application = _application;
		// Both values must be stored before initOmniture runs, because it reads them.
		omnitureAccount = _omnitureAccount;
		omnitureTrackingServer = _omnitureTrackingServer;
		
		//Omniture Implementation
		initOmniture();
	}
	
	protected void initOmniture()
	{
		try 
		{
			//Init Omniture object
			omnitures = new AppMeasurement(application);
			omnitures.account = omnitureAccount;
			omnitures.trackingServer = omnitureTrackingServer;
			omnitures.debugTracking = true;
			omnitures.ssl = false;
		} 
		catch(Exception e) 
		{
	    }
	}
	
	protected AppMeasurement omnitures;
	
	private void Track(String EditionName, String PageNumber, String Method)
	{
		try
		{
			//Track custom Omniture
			omnitures.hier1 = "Android:Downloadable Paper:" + Method + ":" + EditionName;
			// For edition "Daily", page "3" and method "View", hier1 becomes "Android:Downloadable
			// Paper:View:Daily" and pageName becomes "Android-Downloadable Paper-Daily-p3".
			omnitures.pageName = "Android-Downloadable Paper-" + EditionName + "-p" + PageNumber;
			Log.d("Omniture", omnitures.hier1);
			Log.i("Omniture", omnitures.pageName);
			omnitures.track();
			
			//Clear omniture after tracking
			omnitures.clearVars();
		}
		catch(Exception e)
		{}
	}
}
