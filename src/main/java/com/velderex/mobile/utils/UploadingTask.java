/*
 * onPreExecute marks the upload as running. doInBackground fills RequestParams from keys and
 * values, posts them as multipart through HttpURLConnection and counts the bytes written as
 * progress, then reads the whole reply and parses it as a JSON object. onProgressUpdate and
 * onPostExecute run on the main thread, store progress in the app and call the callback. Any
 * exception in the request gives a null result and uploadFailed.
 */
package com.velderex.mobile.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.callback.UploadingCallback;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Posts one multipart upload and reports progress and the parsed result to the callback.
 * keys/values are the form fields; the value of "cover" (isCover), "pic" (isPicture) or "video"
 * (isVideo) is a local path whose file is sent. Progress runs from progressStart up to 50 for a
 * cover, the first half of a video upload, and up to 100 otherwise; it is also stored in the app
 * (the group progress when isGroup) so that no second upload starts while one runs. The four
 * values after progressStart are handed back unchanged to the uploaded... callback.
 */
public class UploadingTask extends AsyncTask<Void, Integer, JSONObject> {

    private static final String BOUNDARY = "VeldeRexUploadBoundary";

    private final UploadingCallback callback;
    private final List<String> keys;
    private final List<?> values;
    private final String url;
    private final boolean isCover, isPicture, isVideo;
    private final int progressStart;
    private final String text1, text2, text3;
    private final int number;
    private final boolean isGroup;

    public UploadingTask(UploadingCallback callback, List<String> keys, List<?> values, String url,
                         boolean isCover, boolean isPicture, boolean isVideo, int progressStart,
                         String text1, String text2, String text3, int number, boolean isGroup) {
        this.callback = callback;
        this.keys = keys;
        this.values = values;
        this.url = url;
        this.isCover = isCover;
        this.isPicture = isPicture;
        this.isVideo = isVideo;
        this.progressStart = progressStart;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.number = number;
        this.isGroup = isGroup;
    }

    @Override
    protected void onPreExecute() {
        // At least 1, so a start of 0 still differs from the 0 stored once the task ends.
        storeProgress(Math.max(progressStart, 1));
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // isCover is checked before isPicture, and isPicture before isVideo. With no flag set,
        // fileKey is null and every value goes as text.
        String fileKey = isCover ? "cover" : isPicture ? "pic" : isVideo ? "video" : null;
        HttpURLConnection connection = null;
        try {
            RequestParams params = new RequestParams();
            long total = 0;
            for (int i = 0; i < keys.size(); i++) {
                Object value = values.get(i);
                if (value == null) continue;
                if (keys.get(i).equals(fileKey)) {
                    File file = new File(value.toString());
                    params.put(fileKey, file, isVideo ? "video/mp4" : "image/jpeg");
                    // Only file bytes are counted in total, while text fields and part headers
                    // also pass the counting stream. The min in the progress formula keeps the
                    // result from passing end.
                    total += file.length();
                } else {
                    params.put(keys.get(i), value.toString());
                }
            }
            // At least 1, so the division below never divides by zero when no file is sent.
            final long size = Math.max(total, 1);
            final int end = isCover ? 50 : 100;

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Chunked streaming sends the body as it is written instead of buffering it all to
            // learn its length, so the byte counts follow the upload.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // FilterOutputStream writes arrays one byte at a time by default. Overriding this
            // write passes whole buffers through, and its write(byte[]) also lands here.
            OutputStream out = new FilterOutputStream(connection.getOutputStream()) {
                long sent;
                int last = -1;

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    sent += len;
                    // With progressStart 10, end 50 and a 1000-byte file, 500 bytes sent gives 10
                    // + 40*500/1000 = 30. The product is a long, so large files do not overflow
                    // it.
                    int progress = progressStart + (int) ((end - progressStart) * Math.min(sent, size) / size);
                    // Publishes only on change, not on every buffer.
                    if (progress != last) {
                        last = progress;
                        publishProgress(progress);
                    }
                }
            };
            params.writeMultipart(out, BOUNDARY);
            // Closing ends the chunked body, and it has to happen before the response is read.
            out.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            // A reply that is not a JSON object throws here, is caught, and gives null.
            return new JSONObject(body.toString());
        } catch (Exception e) {
            Log.e("UploadingTask", "upload failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        storeProgress(progress[0]);
        callback.onProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Stored before the callback, so the app already reads the upload as finished when the
        // callback runs.
        storeProgress(0);
        if (result == null) {
            callback.uploadFailed();
        } else if (isCover) {
            callback.uploadedCover(result, text1, text2, text3, number);
        } else if (isVideo) {
            callback.uploadedVideo(result, text1, text2, text3, number);
        } else {
            callback.uploadedPicture(result, text1, text2, text3, number);
        }
    }

    private void storeProgress(int progress) {
        if (isGroup) VeldeRexApp.getInstance().setProgressUploadGroup(progress);
        else VeldeRexApp.getInstance().setProgressUpload(progress);
    }
}
