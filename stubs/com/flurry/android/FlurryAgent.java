// Stand-in for Flurry analytics (not served here): events go to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
        Log.d(TAG, "init");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "logEvent " + eventId);
    }

    public static void onPageView() {
        Log.d(TAG, "onPageView");
    }
}
