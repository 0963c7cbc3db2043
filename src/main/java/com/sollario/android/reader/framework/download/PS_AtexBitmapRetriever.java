/*
 * Runs PS_ImageManager.download off the main thread. onPostExecute or onCancelled then turns the
 * outcome into exactly one listener call on the main thread.
 */
package com.sollario.android.reader.framework.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Downloads an atex object's image into the app's cache (one file per url) and hands back the
 * file's path; cancelled() when the download fails.
 */
public class PS_AtexBitmapRetriever extends AsyncTask<Void, Void, String>
{
	public interface AtexBitmapRetrieverListener
	{
		void finished(String bitmapFile);
		void cancelled();
	}

	private Context context;
	private String url;
	private String fileExt;
	private AtexBitmapRetrieverListener listener;

	public PS_AtexBitmapRetriever(Context context, String url, String fileExt, AtexBitmapRetrieverListener listener)
	{
		this.context = context;
		this.url = url;
		this.fileExt = fileExt;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		// The name is the url's hashCode in hex, so one url always maps to one file; it is fetched
		// again on every run, because nothing checks whether it exists.
		File file = new File(context.getCacheDir(), "atex_" + Integer.toHexString(url.hashCode()) + "." + fileExt);
		try
		{
			PS_ImageManager.download(url, file);
			return file.getAbsolutePath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A null path tells onPostExecute that the download failed, and it answers with
			// cancelled().
			return null;
		}
	}

	@Override
	protected void onPostExecute(String filePath)
	{
		if(filePath != null)
			listener.finished(filePath);
		else
			listener.cancelled();
	}

	@Override
	protected void onCancelled()
	{
		listener.cancelled();
	}
}
