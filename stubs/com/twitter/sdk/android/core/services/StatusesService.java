// Stand-in for Twitter Kit's StatusesService (not served here): a post never leaves the device and answers failure.
package com.twitter.sdk.android.core.services;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatusesService {

    public Call<Tweet> update(String status, Long inReplyToStatusId, Boolean possiblySensitive,
            Double latitude, Double longitude, String placeId, Boolean displayCoordinates,
            Boolean trimUser, String mediaIds) {
        // Unlike Twitter Kit, whose update posts the status, this call ignores every argument and
        // sends nothing: execute throws an IOException and enqueue reports a failure.
        return new UnavailableCall();
    }

    private static class UnavailableCall implements Call<Tweet> {
        private boolean executed;
        private boolean canceled;

        @Override
        public Response<Tweet> execute() throws IOException {
            executed = true;
            throw new IOException("Twitter is not available");
        }

        /**
         * The failure is posted, as a real request answers later on the main thread.
         */
        @Override
        public void enqueue(final Callback<Tweet> callback) {
            executed = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(UnavailableCall.this, new IOException("Twitter is not available"));
                }
            });
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<Tweet> clone() {
            return new UnavailableCall();
        }

        @Override
        public Request request() {
            // A Retrofit call returns its HTTP request here, but this one throws.
            throw new UnsupportedOperationException("Twitter is not available");
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }
}
