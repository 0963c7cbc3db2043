/*
 * Keeps the logged-in account's subscriptions as a map from publication GUID to purchase, plus a
 * list of redeemed edition GUIDs. initialise must be called first, because the package name and
 * shared preferences come from its context. login sends the credentials through PS_LoginPoster. On
 * a status-200 reply, loginResult rebuilds the map and the credits and saves the credentials, so
 * doLoginCheck can replay them later. logout wipes the preferences and the in-memory state.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PS_LoginManager extends LinkedHashMap<String, PS_SubscriptionPurchase> {
	
	private static final long serialVersionUID = 1L;
	private static String PREFS_NAME = "login_prefs_file";
	
	/**
	 * Sent to the server as bundle_id, so the response covers only this application.
	 */
	protected String mApplicationPackage;
	
	private ArrayList<String> mCredits = new ArrayList<>();

	private Context mContext;
	/**
	 * Set by destroy; a login reply that arrives afterwards skips all state changes and is
	 * reported as a failure.
	 */
	private boolean isDestroyed = false;

	public void initialise(Context context){
		mContext = context;
		mApplicationPackage = context.getApplicationContext().getPackageName();
	}
	
	public void destroy() {
		isDestroyed = true;
		mContext = null;
	}

	public boolean containsCredit(String editionGuid){
		return mCredits.contains(editionGuid);
	}

	/**
	 * Success and failure both end in onSubscriptionsVerified, so the callback only means the
	 * check has finished, not that it succeeded.
	 */
	public void doLoginCheck(final PS_Misc.SubscriptionsVerifiedListener listener) {
		if(isLoggedIn()){			
			login(getLogin(), new LoginListener(){
				@Override
				public void success() {
					listener.onSubscriptionsVerified();
				}
				@Override
				public void failure() {						
					listener.onSubscriptionsVerified();
				}					
			});		
		}else{
			listener.onSubscriptionsVerified();				
		}
	}

	public void login(Login login, final LoginListener listener) {
		login(login.username, login.password, listener);
	}	
	
	/**
	 * The poster calls finished or cancelled from onPostExecute; an empty or null reply body
	 * arrives as cancelled and is reported as a failure.
	 */
	public void login(final String username, final String password, final LoginListener listener) {
		new PS_LoginPoster(username, password, mApplicationPackage, new PS_LoginPoster.HttpRetrieverListener(){

			@Override
			public void finished(String result) {
				 loginResult(username, password, result, listener);			
			}

			@Override
			public void cancelled() {
				if(listener != null)
					listener.failure();				
			}
		}).execute();
	}
	
	protected void loginResult(String username, String password, String result, LoginListener listener)
    {
		if(!isDestroyed){
			// Cleared before parsing, so a non-200 status or a parse error still leaves no
			// subscriptions and no credits.
			clear();
			mCredits.clear();
			try
			{			
				JSONObject root = new JSONObject(result);
				// A missing or different status falls through to failure, and the credentials are
				// not saved.
				if(root.has("status") && root.getInt("status") == 200) {
					if(root.has("subscriptions")) {
						JSONArray jsonSubs = root.getJSONArray("subscriptions");
					
						if(jsonSubs.length() > 0) {
							String pubGuid;
							String endDate;
							String editionGUID;

							for(int i=0; i<jsonSubs.length(); i++) {
								JSONObject thisSub = jsonSubs.getJSONObject(i);
								pubGuid = thisSub.getString("publicationGUID");
								endDate = thisSub.getString("endDate");

								// An endDate of the text "null" (any case) adds no map entry, but
								// that entry's credits are still read. A repeated publicationGUID
								// overwrites the earlier entry.
								if(!endDate.equalsIgnoreCase("null")) {
									PS_SubscriptionPurchase sub = new PS_SubscriptionPurchase(pubGuid, endDate);
									put(pubGuid, sub);
								}
								if(thisSub.has("redeemedCredits")) {
                                    JSONArray redeemedCredits = thisSub.getJSONArray("redeemedCredits");
									for(int j=0; j<redeemedCredits.length(); j++) {
                                        JSONObject thisCredit = redeemedCredits.getJSONObject(j);
										if(thisCredit.has("editionGUID")) {
											editionGUID = thisCredit.getString("editionGUID");
											mCredits.add(editionGUID);
										}
									}
								}
							}
						}
					}
					
					// Credentials are saved only after a status-200 reply, even one that lists no
					// subscriptions.
					saveLogin(username, password);
					
					if(listener != null)
						listener.success();
					
					return;
				}
			}catch(JSONException e){
				// For example a body that is not JSON, or an entry without publicationGUID;
				// entries put before the exception stay in the map, and failure is reported.
				e.printStackTrace();
			}			
		}
		
		if(listener != null)
			listener.failure();		
    }

	protected void saveLogin(String username, String password){
		// Mode 0 is Context.MODE_PRIVATE; this needs the context set by initialise.
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
	   	SharedPreferences.Editor editor = prefs.edit();
	   	
	   	editor.putBoolean("loggedin", true);
	   	editor.putString("username", username);
	   	editor.putString("password", password);
	   	
	   	editor.commit();
	}
	
	public Boolean isLoggedIn(){
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
		return prefs.getBoolean("loggedin", false);
	}
	
	public Login getLogin() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
		// Missing values default to empty strings, so the returned Login is never null.
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		return new Login(username,password);		
	}	
	
	public void logout(){
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
	   	SharedPreferences.Editor editor = prefs.edit();	   	
	   	// Removes every key in the preferences file, including the loggedin flag that isLoggedIn
	   	// reads.
	   	editor.clear();
	   	editor.commit();		
	   	clear();
	   	mCredits.clear();
	}
	
	public interface LoginListener{
		public void success();
		public void failure();		
	}

	/**
	 * A non-static inner class, so instances need an enclosing manager, as in getLogin.
	 */
	public class Login {
		public String username;
		public String password;
		
		public Login(String userName, String password){
			this.username = userName;
			this.password = password;
		}
	}
}
