// Stand-in for Firebase Instance ID (not served here): there is no push token until the push
// service issues one, which only a test does here (issueToken), as the service would.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token the push service issued to this install, null before it did. */
    public String getToken() {
        return token;
    }

    /** The push service assigns this install a token (then tells the app's FirebaseInstanceIdService). */
    public void issueToken(String token) {
        this.token = token;
    }

    public String getId() {
        return null;
    }

    /** Mixpanel asks for the push token this way; there is none, so the task fails. */
    public Task<Object> getInstanceId() {
        return Tasks.forException(new IllegalStateException("no push service"));
    }
}
