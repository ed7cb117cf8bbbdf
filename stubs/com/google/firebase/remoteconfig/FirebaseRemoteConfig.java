// Stand-in for Firebase Remote Config (not served here): keeps the defaults set and returns them.
// Google's config server can't be had: a fetch fails unless a test's own call has handed remote
// values over (serve), and activating moves what was fetched over the defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Object> defaults = new HashMap<>(), served = new HashMap<>(), fetched = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    /** For a test only: the values the config server would answer with. */
    public synchronized void serve(Map<String, Object> values) {
        served.clear();
        served.putAll(values);
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        if (served.isEmpty()) return Tasks.forException(new UnsupportedOperationException("Remote Config is not served here"));
        fetched.putAll(served);
        return Tasks.forResult(null);
    }

    /** Puts the fetched values in force over the defaults; false when nothing was fetched. */
    public synchronized boolean activateFetched() {
        if (fetched.isEmpty()) return false;
        defaults.putAll(fetched);
        fetched.clear();
        return true;
    }

    /**
     * A key with no default, or a default that is neither a number nor a number's text, gives 0.
     */
    public synchronized long getLong(String key) {
        Object value = defaults.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? 0L : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
