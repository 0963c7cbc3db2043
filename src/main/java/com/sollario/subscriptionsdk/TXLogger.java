package com.sollario.subscriptionsdk;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The subscription SDK's diagnostic log: one text file in the app's files folder, one
 * time-stamped line per recorded activity.
 */
public class TXLogger {

	private static final String LOG_FILE = "txlog.txt";

	/**
	 * Synchronized on the class so concurrent callers in this process append whole lines.
	 */
	public static synchronized void recordActivity(Context context, String activity) {
		// Local time. Locale.US keeps the digits ASCII on any device locale.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		try {
			// Append mode creates the file on first write and keeps earlier lines. On failure the
			// line is dropped after printing the error.
			FileWriter writer = new FileWriter(getFile(context), true);
			writer.write(time + " " + activity + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean logExists(Context context) {
		return getFile(context).exists();
	}

	public static File getFile(Context context) {
		return new File(context.getFilesDir(), LOG_FILE);
	}
}
