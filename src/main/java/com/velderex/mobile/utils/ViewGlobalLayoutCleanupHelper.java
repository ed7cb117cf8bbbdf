/*
 * Removes a global-layout listener from a ViewTreeObserver by calling whichever removal method the
 * running Android version provides.
 */
package com.velderex.mobile.utils;

import android.os.Build;
import android.view.ViewTreeObserver;

public class ViewGlobalLayoutCleanupHelper {

    /**
     * Removes the listener with the method name of the running API level.
     */
    @SuppressWarnings("deprecation")
    public static void removeGlobalLayoutListener(ViewTreeObserver observer,
                                                  ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN); older releases offer
        // only removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(listener);
        } else {
            observer.removeGlobalOnLayoutListener(listener);
        }
    }
}
