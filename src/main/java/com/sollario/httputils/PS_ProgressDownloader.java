package com.sollario.httputils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * PS_ProgressDownloader.java
 * Downloads a file to a local path, resuming a partial download where possible
 * and reporting progress to a listener.
 *
 */
public class PS_ProgressDownloader extends AsyncTask<String, Integer, Boolean>{
    private ProgressListener _progressListener;
    private PS_Download _download;
    /**
     * Progress is published once every this many 1024-byte reads, about every 500 KB by default.
     */
    private int _stepSize = 500;
    private String _filePath;
    private String _target;

    public interface ProgressListener{
        void updateProgress(Integer progress);
        void finished();
        void interupted();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(_progressListener != null){
            _progressListener.interupted();
        }
        _progressListener = null;
    }

    @Override
    protected Boolean doInBackground(String... sUrl) {
        try {
            File newFile = new File(this._filePath);

            File parentDir = newFile.getParentFile();
            if(parentDir != null){
                parentDir.mkdirs();
            }

            URL url = new URL(_target);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            int startPos = 0;

            // Resumes 1024 bytes before the end of the partial file so the last chunk, which may
            // be incomplete, is fetched again; e.g. a 5000-byte file asks for "bytes=3976-".
            if(newFile.exists()){ //resume
                //make sure we don't exceed the download
                if(newFile.length() >= 1024){
                    startPos = (int) newFile.length()-1024;
                }else{
                    startPos = (int)newFile.length();
                }

                connection.setRequestProperty("Range", "bytes=" + startPos + "-");
                // If-Range makes the server send the full file with 200 when it has changed since
                // the stored Last-Modified, and only the missing range with 206 when it has not.
                connection.setRequestProperty("If-Range", _download.get_lastModified());
            }

            connection.connect();

            String lastModified = connection.getHeaderField("Last-Modified");
            switch(connection.getResponseCode()) {
                case HttpURLConnection.HTTP_PARTIAL:
                    break;
                case HttpURLConnection.HTTP_OK:
                    if(newFile.exists()){
                        // A 200 means the whole file is coming, so it is written again from offset
                        // 0.
                        newFile.delete();
                        startPos = 0;
                    }
                    break;
            }

            // Also deletes the partial file when the server's Last-Modified differs from the
            // stored one, or none was stored; the range then sent starts at startPos and cannot
            // fill the emptied file, so this run fails and the next one fetches the whole file.
            if(lastModified != null && !lastModified.equalsIgnoreCase(_download.get_lastModified()) && newFile.exists()){
                newFile.delete();
                return false;
            }
            _download.set_lastModified(lastModified);

            BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
            // Content-Length of a 206 counts only the remaining bytes, so startPos is added to get
            // the full size; it is -1 when unknown, and then the stream is read to its end.
            int fileSize = connection.getContentLength() < 0 ? -1 : connection.getContentLength()+startPos;

            byte data[] = new byte[1024];

            RandomAccessFile output = new RandomAccessFile(_filePath, "rw");
            output.seek(startPos);

            int total = startPos;
            int count;
            int progressCount = 0;
            int loopCount = 0;
            int percent;
            while ((count = input.read(data, 0, 1024)) != -1) {
                output.write(data, 0, count);
                total += count;

                // Stops at the expected size rather than waiting for the server to close the
                // stream.
                if(fileSize > -1 && total >= fileSize){
                    break;
                }

                progressCount++;
                if(progressCount > _stepSize){
                    // Percent of the whole file, e.g. 50,000 of 200,000 bytes gives 25; -1 while
                    // the size is unknown.
                    percent = fileSize < 0 ? -1 : (int)((100f/fileSize)*total);
                    publishProgress(percent);
                    progressCount = 0;
                }

                // Cancelling ends the loop but still returns true; onCancelled runs instead of
                // onPostExecute, so the listener hears interupted.
                if (isCancelled()) {
                    break;
                }
                loopCount++;
            }

            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns false, which onPostExecute reports as interupted; the streams
            // are not closed on this path.
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (!isCancelled() && _progressListener != null) {
            _progressListener.updateProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(_progressListener != null){
            if(result == true){
                _progressListener.finished();
            }else{
                _progressListener.interupted();
            }
        }
        // The listener is cleared so it receives at most one final callback.
        _progressListener = null;
    }

    public void setProgressListener(ProgressListener newProgressListener){
        _progressListener = newProgressListener;
    }

    public PS_Download get_download() {
        return _download;
    }

    public void set_download(PS_Download _download) {
        this._download = _download;
    }

    public void set_stepSize(int _stepSize) {
        this._stepSize = _stepSize;
    }

    public String get_filePath() {
        return _filePath;
    }

    public void set_filePath(String _filePath) {
        this._filePath = _filePath;
    }

    public String get_target() {
        return _target;
    }

    public void set_target(String _target) {
        this._target = _target;
    }
}
