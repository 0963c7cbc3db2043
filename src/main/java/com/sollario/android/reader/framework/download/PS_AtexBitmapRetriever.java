package com.sollario.android.reader.framework.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
		File file = new File(context.getCacheDir(), "atex_" + Integer.toHexString(url.hashCode()) + "." + fileExt);
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.connect();
			if(connection.getResponseCode() >= 400)
			{
				connection.disconnect();
				return null;
			}
			InputStream is = connection.getInputStream();
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while((n = is.read(buffer)) > 0)
			{
				os.write(buffer, 0, n);
			}
			os.close();
			is.close();
			connection.disconnect();
			return file.getAbsolutePath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			file.delete();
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
