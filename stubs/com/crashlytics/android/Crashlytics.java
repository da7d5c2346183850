// Stand-in for Fabric Crashlytics (a remote crash reporter; not served by Maven Central): keeps and
// logs each log line, exception, user id and key, once Fabric has been initialized with a kit.
package com.crashlytics.android;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static volatile Crashlytics instance;

    public static final List<String> logs = new CopyOnWriteArrayList<>();
    public static final List<Throwable> exceptions = new CopyOnWriteArrayList<>();
    public static final Map<String, String> keys = new ConcurrentHashMap<>();
    public static volatile String userIdentifier;

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void log(int priority, String tag, String msg) {
        logs.add(tag + ": " + msg);
        Log.println(priority, TAG, tag + ": " + msg);
    }

    public static void logException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w(TAG, "logException", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.d(TAG, "userIdentifier " + identifier);
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
