/*
 * Opens the url, decodes the response body into a Bitmap off the main thread, and gives the
 * listener one result on the main thread: the bitmap or cancelled().
 */
package com.sollario.android.reader.framework.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes one image in the background; cancelled() when the download or the decode
 * fails.
 */
public class PS_BitmapRetriever extends AsyncTask<Void, Void, Bitmap>
{
	public interface BitmapRetrieverListener
	{
		void finished(Bitmap bitmap);
		void cancelled();
	}

	private String url;
	private BitmapRetrieverListener listener;

	public PS_BitmapRetriever(String url, BitmapRetrieverListener listener)
	{
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(Void... params)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.connect();
			// A status of 400 or more is treated as failure without reading the body.
			if(connection.getResponseCode() >= 400)
			{
				connection.disconnect();
				return null;
			}
			InputStream is = connection.getInputStream();
			// decodeStream gives null for data it cannot decode, and onPostExecute reports that as
			// cancelled() too.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			connection.disconnect();
			return bitmap;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		if(bitmap != null)
			listener.finished(bitmap);
		else
			listener.cancelled();
	}

	@Override
	protected void onCancelled()
	{
		// AsyncTask calls this instead of onPostExecute after cancel, so the listener still hears
		// once.
		listener.cancelled();
	}
}
