// Stand-in for Twitter Kit (not served here): there is nothing to start.
package com.twitter.sdk.android.core;

public class Twitter {
    public static void initialize(TwitterConfig config) {
    }
}
