package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a url as text on a background thread; the listener hears finished(body) on a 2xx answer
 * with a body, cancelled() on no network, an HTTP error, an I/O error, an empty body or cancel.
 */
public class PS_HttpRetriever extends AsyncTask<Object, Integer, String> {

    private Context context;
    private String urlStr;
    private HttpRetrieverListener listener;

    public PS_HttpRetriever(Context context, String url, HttpRetrieverListener listener){
        this.context = context;
        this.urlStr = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        // Checked before connecting, so an offline device gets cancelled() without an I/O attempt.
        if (!PS_HttpUtils.isNetworkAvailable(context)) {
            return null;
        }
        HttpURLConnection ucon = null;
        try {
            ucon = (HttpURLConnection) new URL(urlStr).openConnection();
            ucon.setRequestMethod("GET");
            // A non-2xx status gives null rather than throwing.
            return PS_HttpUtils.readResponse(ucon);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (ucon != null) {
                ucon.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread, so the listener runs there. An empty body counts as a failure.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result != null && result.length() > 0) {
            listener.finished(result);
        } else {
            listener.cancelled();
        }
    }

    /**
     * After cancel(), onPostExecute is not called, so the listener hears cancelled() once.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        listener.cancelled();
    }

    public interface HttpRetrieverListener {
        void finished(String result);
        void cancelled();
    }
}
