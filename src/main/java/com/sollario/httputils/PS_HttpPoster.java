/*
 * Sends a JSON object as a UTF-8 POST body from an AsyncTask worker and reports back on the UI
 * thread. The listener gets finished with the text of a non-empty 2xx answer, and cancelled
 * otherwise, including on an I/O error.
 */
package com.sollario.httputils;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * POSTs a JSON body on a background thread; answers the listener like PS_HttpRetriever.
 */
public class PS_HttpPoster extends AsyncTask<Object, Integer, String> {

    private String urlStr;
    private JSONObject body;
    private HttpPosterListener listener;

    public PS_HttpPoster(String url, JSONObject body, HttpPosterListener listener){
        this.urlStr = url;
        this.body = body;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        HttpURLConnection ucon = null;
        try {
            ucon = (HttpURLConnection) new URL(urlStr).openConnection();
            ucon.setRequestMethod("POST");
            ucon.setDoOutput(true);
            ucon.setRequestProperty("Content-Type", "application/json");
            OutputStream os = ucon.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // A status outside 2xx returns null, which onPostExecute turns into cancelled().
            return PS_HttpUtils.readResponse(ucon);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (ucon != null) {
                // disconnect runs on every path, including the early returns.
                ucon.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result != null && result.length() > 0) {
            listener.finished(result);
        } else {
            listener.cancelled();
        }
    }

    @Override
    protected void onCancelled() {
        // This runs instead of onPostExecute after cancel(), so the listener hears only one of its
        // two callbacks.
        super.onCancelled();
        listener.cancelled();
    }

    public interface HttpPosterListener {
        void finished(String result);
        void cancelled();
    }
}
