package com.velderex.mobile.photobooth.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * <pre>
 * This class supports short-cut logging on the Android platform, with a tag
 * taken from the calling class inside the root package.
 * Each method takes a varargs of objects which will be used in a String.format() expression.
 *
 * Examples:
 *
 * RLog.d(&quot;hello&quot;);
 * RLog.d(&quot;how old are you %d&quot;,69);
 * RLog.e(e, &quot;github stats: stars %d, forks %d, open issues %d&quot;,77,82,99);
 *
 * </pre>
 */
public class RLog {
    /** the root package name used to find the tag */
    private static String root = "com.velderex.mobile.photobooth";

    /**
     *
     * @return the simple class name of the outermost caller within the root package, or null
     */
    private static String getTag() {
        if (root == null) {
            throw new NullPointerException("Root package is not set, call plant() first");
        }
        String tag = null;
        // Stack frames run innermost first, so keeping the last match gives the outermost caller
        // inside root.
        for (StackTraceElement tmp : Thread.currentThread().getStackTrace()) {
            if (tmp.getClassName().startsWith(root)) {
                tag = tmp.getClassName();
            }
        }
        if (tag != null) {
            // Keeps only the simple name, so "a.b.Foo" becomes "Foo". The tag stays null when no
            // frame matches.
            tag = tag.substring(tag.lastIndexOf('.') + 1);
        }
        return tag;
    }

    private static String getStackTraceString(final Throwable tr) {
        final StringWriter sw = new StringWriter(256);
        final PrintWriter pw = new PrintWriter(sw, false);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private static void prepareLog(final int priority, final Throwable e, String msg, final Object... args) {
        // Returning here means getTag() is never reached with root unset, so its exception is not
        // thrown from this path.
        if (root == null) {
            return;
        }
        final String tag = getTag();
        // Treat an empty message as no message
        if (msg != null && msg.length() == 0) {
            msg = null;
        }
        if(msg == null) {
            if (e == null) {
                return; // Swallow message if it's null and there's no throwable
            }
            msg = getStackTraceString(e);
        } else {
            // Formats only when args are given, so a lone message containing '%' is logged as is.
            if (args.length > 0) {
                msg = String.format(msg, args);
            }
            // Append stacktrace to message if present
            if (e != null) {
                msg += '\n' + getStackTraceString(e);
            }
        }
        // Log it
        log(priority, tag, msg);
    }

    private static void log(final int priority, final String tag, final String msg) {
        // Shorter messages go out in one call, and longer ones are split into pieces below.
        if (msg.length() < 4000) { // It's just a short msg...
            // Print one log line.
            if (priority == Log.ASSERT) {
                Log.wtf(tag, msg);
            } else {
                Log.println(priority, tag, msg);
            }

        } else { // It's a long msg (>= 4000)

            // Split by line, then ensure each line can fit into Log's maximum length.
            for (int i = 0, length = msg.length(); i < length; i++) {
                // The outer i++ steps past the newline, so it is never part of a logged piece.
                int newline = msg.indexOf('\n', i);
                newline = newline != -1 ? newline : length;
                // Runs at least once, so a blank line is still logged as an empty piece. A
                // 9000-character line goes out as pieces of 4000, 4000 and 1000.
                do {
                    int end = Math.min(newline, i + 4000);
                    String part = msg.substring(i, end);

                    if (priority == Log.ASSERT) {
                        Log.wtf(tag, part);
                    } else {
                        Log.println(priority, tag, part);
                    }

                    i = end;
                } while (i < newline);
            }
        }
    }

    public static void d(final String msg, final Object... args) {
        prepareLog(Log.DEBUG, null, msg, args);
    }

    public static void i(final String msg, final Object... args) {
        prepareLog(Log.INFO, null, msg, args);
    }

    public static void w(final String msg, final Object... args) {
        prepareLog(Log.WARN, null, msg, args);
    }

    public static void e(final Throwable e, final String msg, final Object... args) {
        prepareLog(Log.ERROR, e, msg, args);
    }

    public static void e(final Throwable e) {
        // Passes no message, so only the stack trace is logged.
        prepareLog(Log.ERROR, e, null);
    }

}
