// Stand-in for Twitter Kit's TwitterAuthConfig (not served here): the app's keys are not used.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
