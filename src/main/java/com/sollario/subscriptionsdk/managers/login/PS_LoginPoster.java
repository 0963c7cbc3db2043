/*
 * An AsyncTask that posts the username, password and package name as a form to a fixed HTTPS
 * endpoint in the background. It hands the response body to the listener on the main thread.
 * Network errors become an empty string, and onPostExecute turns an empty or null result into
 * cancelled.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PS_LoginPoster extends AsyncTask<Object, Integer, String> {
	private static final String URL =  "https://mobile.vendor.example/get_subs2.aspx";
	private String userName;
	private String password;
	private String applicationPackage;
	
	private HttpRetrieverListener listener;

	public PS_LoginPoster(String userName, String password, String applicationPackage, HttpRetrieverListener listener){
		this.userName = userName;
		this.password = password;
		this.applicationPackage = applicationPackage;
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params)
	{			
		String content = "";
		// bundle_id goes in both the query string and the form body.
		String thisUrl = URL+"?bundle_id="+applicationPackage;		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(thisUrl);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<>(2);
			// uid_1 and uid_2 are the form fields that carry the username and the password.
			nameValuePairs.add(new BasicNameValuePair("uid_1", userName));
			nameValuePairs.add(new BasicNameValuePair("uid_2", password));
			nameValuePairs.add(new BasicNameValuePair("bundle_id", applicationPackage));
			
			// Add your data
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		    // Execute HTTP Post Request

		    HttpResponse response = httpclient.execute(httppost);
		    
		    // The body is returned whatever the HTTP status is; PS_LoginManager judges success
		    // from the status field inside the JSON.
		    content = EntityUtils.toString(response.getEntity());

		} catch (ClientProtocolException e) {
			// Errors become an empty string, which onPostExecute reports as cancelled.
			return "";
		} catch (IOException e) {
			return "";
		}			
		return content;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result != null)
		{
			if(result.length() > 0)
				listener.finished(result);
			else
				listener.cancelled();			
		}else{
			listener.cancelled();
		}
		// The listener is dropped after one notification, so it fires at most once.
		listener = null;
	}
	
	public interface HttpRetrieverListener {
		public void finished(String result);
		public void cancelled();
	}		
}
