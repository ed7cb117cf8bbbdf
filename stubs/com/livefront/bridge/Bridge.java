// Stand-in for Bridge (not served here): nothing asks it to save or restore state, so the handler is never called.
package com.livefront.bridge;

import android.content.Context;

public class Bridge {
    public static void initialize(Context context, SavedStateHandler savedStateHandler) {
    }
}
