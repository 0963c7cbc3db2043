package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.httputils.DownloaderException.ERROR;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a text feed over HTTP on a background thread and keeps a copy per url under the app's
 * "feeds" folder, so a later run can serve it when the network is down or the download fails.
 */
public class PS_HttpRetrieverV2 extends AsyncTask<Object, DownloaderException, String> {

    private static final String FEED_FILE_LOCATION = "feeds";
    private String urlStr;
    private Boolean useCacheOffline = true;
    private Boolean useCacheOnFailedUpdate = false;
    private Boolean forceUseCache = false;
    private Context context;
    /**
     * Each instance's own listener; the cache helpers report their errors to it as well.
     */
    private HttpRetrieverListenerV2 listener;
    private HttpURLConnection ucon = null;

    /**
     *
     * @param url
     * @param useCacheOffline - uses cached values if no network available
     * @param listener
     */
    public PS_HttpRetrieverV2(Context context, String url, Boolean useCacheOffline, HttpRetrieverListenerV2 listener){
        this.context = context;
        this.useCacheOffline = useCacheOffline;
        this.listener = listener;
        // Only spaces are escaped; this constructor and the two-flag one encode them, while the
        // five-flag one keeps the url as given.
        this.urlStr = url.replace(" ", "%20");
    }

    /**
     * Uses local storage and retrieves from saved copy if available
     * @param context
     * @param url
     * @param listener
     */
    public PS_HttpRetrieverV2(Context context, String url, HttpRetrieverListenerV2 listener){
        this.context = context;
        this.listener = listener;
        this.urlStr = url.replace(" ", "%20");
    }

    /**
     *
     * @param url
     * @param useCacheOffline - uses cached values if no network available
     * @param forceUseCache - uses the cached copy whenever one exists
     * @param useCacheOnFailedUpdate - uses cached values if the download fails
     * @param listener
     */
    public PS_HttpRetrieverV2(Context context, String url, Boolean useCacheOffline, Boolean forceUseCache, Boolean useCacheOnFailedUpdate,
                              HttpRetrieverListenerV2 listener){
        this.context = context;
        // Unlike the other constructors the url is not space-escaped, so a url with spaces gives a
        // different cache file name and may fail to parse.
        this.urlStr = url;
        this.useCacheOffline = useCacheOffline;
        this.forceUseCache = forceUseCache;
        this.useCacheOnFailedUpdate = useCacheOnFailedUpdate;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String response = null;
        try {
            // With no network, no request is made; a cached copy is only read when useCacheOffline
            // is set, and NO_NETWORK is reported in every branch, even when the cache hit will
            // also be delivered.
            if (PS_HttpUtils.isNetworkAvailable(context))
            {
                if(forceUseCache && !isCancelled())
                {
                    // Reads the file twice: once to test for a copy and again to return it.
                    if(getFromDisk(context, urlStr) != null)
                    {
                        response = getFromDisk(context, urlStr);
                        return response;
                    }
                }

                if(!isCancelled()){
                    response = connect(urlStr);
                }
                // connect returns null on HTTP errors, IO errors, bad urls and cancellation, so
                // all of them fall through to the cache fallback here.
                if(response == null)
                {
                    if(useCacheOnFailedUpdate && !isCancelled())
                    {
                        if(getFromDisk(context, urlStr) != null)
                        {
                            response = getFromDisk(context, urlStr);
                            return response;
                        }
                    }
                }
                else if((useCacheOffline || useCacheOnFailedUpdate) && !isCancelled()){
                    saveToDisk(context, response, urlStr);
                }
            }
            else
            {
                if(useCacheOffline && !isCancelled())
                {
                    response = getFromDisk(context, urlStr);
                    if(response != null)
                    {
                        publishProgress(new DownloaderException(ERROR.NO_NETWORK, null, 0));
                    }
                    else
                    {
                        publishProgress(new DownloaderException(ERROR.NO_NETWORK, null, 0));
                    }
                }
                else
                {
                    publishProgress(new DownloaderException(ERROR.NO_NETWORK, null, 0));
                }
            }
        } catch (Exception | StackOverflowError e) {
            publishProgress(new DownloaderException(ERROR.EXCEPTION, e, 0));
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * Returns the whole body with a trailing "\n" after every line, or null on any failure; the
     * listener is told why before it hears the result.
     */
    private  String connect(String urlStr) {
        String response = null;
        try{
            URL url = new URL(urlStr);

            if(!isCancelled()){
                ucon = (HttpURLConnection) url.openConnection();
                // Set the request method
                ucon.setRequestMethod("GET");
                ucon.setInstanceFollowRedirects(true);
                ucon.connect();

                int rcode = ucon.getResponseCode();
                // Only 301 is followed by hand; other redirects are left to
                // setInstanceFollowRedirects, which does not cross protocols, e.g. http to https.
                if(rcode == HttpURLConnection.HTTP_MOVED_PERM){ //handle redirection
                    String newRedirect = ucon.getHeaderField("Location");
                    ucon.disconnect();
                    // Each 301 recurses without a limit, so a redirect loop ends only in a stack
                    // overflow, which the catch in doInBackground reports as EXCEPTION.
                    return connect(newRedirect);
                }else if(rcode >= 400){

                    DownloaderException ucde = new DownloaderException(null, null, rcode);
                    switch (rcode){
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            ucde.setError(ERROR.REQUEST_BAD_REQUEST);
                            break;
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            ucde.setError(ERROR.REQUEST_TIMEOUT);
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            ucde.setError(ERROR.REQUEST_404);
                            break;
                        default:
                            ucde.setError(ERROR.REQUEST_HTTPCODE);
                            break;
                    }
                    // response stays null, so the caller still sees a failure after this report.
                    publishProgress(ucde);
                }else{
                    if(!isCancelled()){
                        InputStream is = ucon.getInputStream();
                        response = "";
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line = null;
                        while ((line = reader.readLine()) != null){
                            response += line + "\n";
                        }
                        is.close();
                        is.close();
                        ucon.disconnect();
                    }else{
                        response = null;
                    }
                }
            }else{
                response = null;
            }
        }catch(MalformedURLException mue){
            mue.printStackTrace();
            publishProgress(new DownloaderException(ERROR.MALFORMED_URL, mue, 0));
            response = null;
        }catch(IOException ioe){
            // Cancelling disconnects the socket, which throws here; that error is not reported
            // because onCancelled already tells the listener.
            if(!isCancelled())
            {
                publishProgress(new DownloaderException(ERROR.IOEXCEPTION, ioe, 0));
            }
            ioe.printStackTrace();
            response = null;
        }finally{
            if(ucon != null){
                ucon.disconnect();
            }
        }
        return response;
    }

    /**
     *  Builds the path of the cached file for the given url, named via {@link #normalizeUrl(String)}
     * @param fileName - the request url
     * @return the full path of the cached file
     */
    public static String generateFileName(Context context, String fileName){

        // The trailing "//" joins as "feeds//name.xml"; the doubled separator resolves to the same
        // file as saveToDisk and getFromDisk use.
        String path = context.getFilesDir() + "/" + FEED_FILE_LOCATION + "//";

        return path + normalizeUrl(fileName) + ".xml";
    }

    /**
     * this should be run off of the UI thread
     * @param xml
     * @param fileName - can be full url, will be stripped to filename
     */
    private void saveToDisk(Context context, String xml, String fileName){
        File folder = new File(context.getFilesDir() + "/" + FEED_FILE_LOCATION);
        if(!folder.exists()){
            folder.mkdirs();
        }

        File f = new File(folder, normalizeUrl(fileName)+".xml");

        try {
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            try {
                // Writes with the platform default charset, and getFromDisk decodes with the same
                // default.
                fos.write(xml.getBytes());
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            publishProgress(new DownloaderException(ERROR.IOEXCEPTION, e, 0));
            e.printStackTrace();
        }
    }

    private String getFromDisk(Context context, String name){

        File folder = new File(context.getFilesDir() + "/" + FEED_FILE_LOCATION);
        if(!folder.exists()){
            folder.mkdirs();
        }

        File f = new File(folder, normalizeUrl(name)+".xml");

        String contents = null;
        if(f.exists()){
            contents = "";
            try {
                FileInputStream fis = new FileInputStream(f);
                // The buffer is sized by available(), which for a local file is its length; the
                // read loop fills it and then stops at end of file, or at once for an empty file,
                // whose zero-length buffer reads 0 bytes.
                byte[] bytes = new byte[fis.available()];
                while (fis.read(bytes) > 0){}
                fis.close();
                contents += new String(bytes);
            } catch (FileNotFoundException e) {
                publishProgress(new DownloaderException(ERROR.FILE_NOTFOUND, e, 0));
                e.printStackTrace();
                contents = null;
            } catch (IOException e) {
                publishProgress(new DownloaderException(ERROR.IOEXCEPTION, e, 0));
                e.printStackTrace();
                contents = null;
            }
        }
        return contents;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // An empty body counts as no result, so finished is not called, and neither is failed
        // unless an error was reported earlier.
        if(result != null && result.length() > 0){
            listener.finished(result);
        }
    }

    /** Failures are published from the background thread so the listener hears them on the UI thread. */
    @Override
    protected void onProgressUpdate(DownloaderException... failures) {
        super.onProgressUpdate(failures);
        listener.failed(failures[0]);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        listener.cancelled();
    }

    public void cancelDownload()
    {
        if(ucon != null)
        {
            ucon.disconnect();
        }
        // The connection is dropped first so a blocking read in connect returns instead of waiting
        // for the server.
        cancel(true);
    }

    public String getCachedCopy()
    {
        return getFromDisk(context, urlStr);
    }

    /**
     * call if using the less robust constructor and want to enable cache after instantiation of the downloader
     * @param cache
     */
    public void setUseCache(Boolean cache){
        this.useCacheOffline = cache;
    }

    /**
     * Only '.' and '/' are removed; ':' and query characters stay in the file name.
     */
    private static String normalizeUrl(String url){
        String clean = url.replace(".", "");
        clean = clean.replace("/", "");
        return clean;
    }

    public interface HttpRetrieverListenerV2{
        void finished(String response);
          void failed(DownloaderException dlException);
          void cancelled();
    }
}
