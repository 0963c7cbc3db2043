/*
 * Shared HTTP helpers: a connectivity check, and a reader that returns a successful response body
 * as text.
 */
package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class PS_HttpUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network counts as unavailable, and so does a network that exists but is
        // not connected.
        return info != null && info.isConnected();
    }

    /**
     * The body of a 2xx answer as UTF-8 text, or null for any other status.
     */
    static String readResponse(HttpURLConnection ucon) throws IOException {
        int rcode = ucon.getResponseCode();
        // For example, 204 passes and yields an empty string, which callers treat as cancelled,
        // while 304 or 404 return null without reading the body.
        if (rcode < 200 || rcode >= 300) {
            return null;
        }
        InputStream is = ucon.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        is.close();
        // The bytes are collected first and decoded once, so a multi-byte character split across
        // two reads is not broken.
        return out.toString("UTF-8");
    }
}
