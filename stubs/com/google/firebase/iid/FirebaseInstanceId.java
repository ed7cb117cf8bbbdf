// Stand-in for Firebase Instance ID (not served here): no push registration, so there is no token or id.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }

    public String getId() {
        return null;
    }

    /** Mixpanel asks for the push token this way; there is none, so the task fails. */
    public Task<Object> getInstanceId() {
        return Tasks.forException(new IllegalStateException("no push service"));
    }
}
