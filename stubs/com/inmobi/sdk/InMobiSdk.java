// Stand-in for the InMobi SDK (not served here): no InMobi ads run, so the log level changes nothing.
package com.inmobi.sdk;

public class InMobiSdk {
    public enum LogLevel { DEBUG }

    public static void setLogLevel(LogLevel logLevel) {
    }
}
