// Stand-in for the link shortener task (com.twitter.android.BitLyTask): nothing is shortened; the
// url is handed back as it is, on the main thread.
package com.twitter.android;

import android.os.Handler;
import android.os.Looper;

public class BitLyTask {

	private String url;
	private BitLyListener listener;

	public BitLyTask(String url, BitLyListener listener) {
		this.url = url;
		this.listener = listener;
	}

	public void execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.finished(url);
			}
		});
	}

	public interface BitLyListener {
		void finished(String url);
	}
}
