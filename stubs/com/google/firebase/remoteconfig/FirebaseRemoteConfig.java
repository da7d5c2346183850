// Stand-in for Firebase Remote Config. Firebase's SDKs are served, but the app holds no Firebase
// project settings, without which they refuse to start or stay disabled. The project's values live
// in serverValues (empty unless set: there is no Firebase project here); fetch() copies them,
// activate() makes the fetched values the active ones, getString() reads active, then default, then
// "". Each call is logged.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    /** The values held by the Remote Config project (the server side). */
    public final Map<String, String> serverValues = new ConcurrentHashMap<>();
    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private volatile Map<String, String> fetched;
    private volatile Map<String, String> active = new HashMap<>();
    public volatile FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {}

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setDefaults(Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        Log.d(TAG, "setDefaults " + defaults);
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        Log.d(TAG, "setConfigSettings developerMode=" + settings.developerModeEnabled
                + " minimumFetchInterval=" + settings.minimumFetchIntervalInSeconds);
    }

    public Task<Void> fetch() {
        return fetch(settings.minimumFetchIntervalInSeconds);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = new HashMap<>(serverValues);
        Log.d(TAG, "fetch cacheExpiration=" + cacheExpirationSeconds + " -> " + fetched);
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        Map<String, String> values = fetched;
        if (values == null) return Tasks.forResult(false);
        fetched = null;
        active = values;
        Log.d(TAG, "activate " + values);
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }
}
