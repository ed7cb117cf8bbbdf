// Stand-in for Firebase core (not served here): there is nothing to set up.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static void initializeApp(Context context) {
    }
}
