// Stand-in for Twitter Kit's DefaultLogger (not served here): the stand-in kit logs nothing.
package com.twitter.sdk.android.core;

public class DefaultLogger {
    public DefaultLogger(int logLevel) {
    }
}
