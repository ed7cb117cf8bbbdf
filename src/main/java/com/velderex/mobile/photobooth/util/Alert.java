/*
 * Shows toasts through a static list of message and toast pairs, newest first. show creates and
 * shows a toast for an unseen message. For a message already listed it asks isShownOrReady, and if
 * no visible toast is found it removes the entry and calls itself again, which then creates a
 * fresh toast. Every lookup matches messages with equals and returns the first hit.
 */
package com.velderex.mobile.photobooth.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one toast per distinct message so a message is not shown again while one is still on
 * screen; text toasts have no view from Android 11 on, so there a repeat is always shown. Entries
 * are only replaced, never dropped, so the list grows with each new message.
 */
public class Alert {
    private static List<History> histories;

    static {
        histories = new ArrayList<>();
    }

    static class History {
        CharSequence message;
        Toast toast;

        History(CharSequence message, Toast toast) {
            this.message = message;
            this.toast = toast;
        }
    }

    public static void show(Context context, CharSequence message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    @SuppressLint("ShowToast")
    public static void show(Context context, CharSequence message, int duration) {
        boolean isNew = false;

        if (!contains(message)) {

            // Inserting at the front keeps the newest entries first; the application context keeps
            // the stored toast from holding on to the caller's context.
            histories.add(0, new History(message,
                    Toast.makeText(context.getApplicationContext(), message, duration)));
            isNew = true;

        } else if (!isShownOrReady(message)) {
            histories.remove(get(message));
            // The recursion stops after one level, because with the entry removed contains is
            // false and the new-message branch runs.
            show(context, message, duration);
        }

        if (isNew) {
            Toast toast = getToast(message);
            if (toast != null)
                toast.show();
        }
    }

    private static boolean contains(CharSequence message) {
        for (History item : histories) {
            if (item.message.equals(message))
                return true;
        }
        return false;
    }

    private static Toast getToast(CharSequence message) {
        for (History item : histories) {
            if (item.message.equals(message))
                return item.toast;
        }
        return null;
    }

    private static History get(CharSequence message) {
        for (History item : histories) {
            if (item.message.equals(message))
                return item;
        }
        return null;
    }

    private static int index(CharSequence message) {
        return histories.indexOf(get(message));
    }

    public static boolean isShownOrReady(CharSequence message) {
        int starPos = index(message);
        if (starPos < 0)
            return false;
        // The scan runs from the match to the end of the list, so any visible older toast, even
        // for another message, counts as shown.
        for (int i = starPos; i < histories.size(); i++) {
            Toast toast = histories.get(i).toast;
            // A toast with no view counts as not visible.
            View view = toast.getView();
            if (view != null && view.getWindowVisibility() == View.VISIBLE)
                return true;
        }
        return false;
    }
}
