package com.velderex.mobile.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves the video at the url given to execute into file, through a temporary file so that a
 * cancelled or failed download never leaves a partial video under the final name. The listener
 * hears only of a finished download.
 */
public class VideoDownloader extends AsyncTask<String, Void, File> {

    public interface VideoDownloaderListener {
        void onSuccesDownload(File file);
    }

    private final File file;
    private final VideoDownloaderListener listener;

    public VideoDownloader(File file, VideoDownloaderListener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(String... urls) {
        File temp = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled()) break;
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!isCancelled() && temp.renameTo(file)) return file;
        } catch (IOException e) {
            Log.e("VideoDownloader", "IOException:" + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        temp.delete();
        return null;
    }

    @Override
    protected void onPostExecute(File result) {
        if (result != null) listener.onSuccesDownload(result);
    }
}
