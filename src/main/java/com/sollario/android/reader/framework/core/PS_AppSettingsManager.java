package com.sollario.android.reader.framework.core;

import android.content.Context;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the app settings in memory and in a file in the app's files dir, so the next start boots
 * from the last settings stored.
 */
public class PS_AppSettingsManager
{
	private static final String FILE_NAME = "appsettings.ser";

	private Context context;
	private PS_AppSettings appSettings;

	public PS_AppSettingsManager(Context context)
	{
		this.context = context;
	}

	/**
	 * Null until settings were stored once. After the first read the same instance is returned,
	 * so the edition lists loaded into its publications stay with it.
	 */
	public PS_AppSettings getAppSettings()
	{
		// A failed read leaves null, so the file is read again on the next call.
		if(appSettings == null)
		{
			try
			{
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), FILE_NAME)));
				// Fails and leaves null if PS_AppSettings changed incompatibly since the file was
				// written.
				appSettings = (PS_AppSettings) in.readObject();
				in.close();
			}
			catch(FileNotFoundException e)
			{
				// Nothing stored yet
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return appSettings;
	}

	public void setAppSettings(PS_AppSettings appSettings)
	{
		// Set before writing, so a failed write still leaves the new settings in memory while the
		// file keeps the old ones.
		this.appSettings = appSettings;

		try
		{
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)));
			// Everything PS_AppSettings holds must be Serializable; otherwise this throws and the
			// error is only printed.
			out.writeObject(appSettings);
			out.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
}
