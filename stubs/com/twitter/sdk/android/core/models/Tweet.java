// Stand-in for Twitter Kit's Tweet model (not served here): no tweet is ever posted, so it holds nothing.
package com.twitter.sdk.android.core.models;

public class Tweet {
}
