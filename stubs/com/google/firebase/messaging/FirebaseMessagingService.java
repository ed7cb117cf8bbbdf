// Stand-in for Firebase Cloud Messaging's service (not served here): no push server reaches this machine, so
// a test hands onMessageReceived the message the server would send.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
