/*
 * Stand-in for Firebase Remote Config (firebase-config is served by no registry here): only the members the app
 * calls. Values are held in memory; nothing fetches them, so only a caller's own setDefaultsAsync sets them, and
 * an unset key reads as "" or false, as the real client's static defaults do.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        values.clear();
        values.putAll(defaults);
        return Tasks.forResult(null);
    }

    public synchronized String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public synchronized boolean getBoolean(String key) {
        // Only "true", in any case, reads true. Remote Config also accepts 1, yes and on.
        return Boolean.parseBoolean(getString(key));
    }
}
