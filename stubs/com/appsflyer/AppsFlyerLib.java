// Stand-in for the AppsFlyer attribution SDK (a remote service). Nothing is sent anywhere: the
// settings and each logged event are kept and logged so a run can be read. No conversion data
// arrives unless something hands it to the kept listener.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** An in-app event as the SDK received it. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();
    public volatile String devKey;
    public volatile AppsFlyerConversionListener conversionListener;
    public volatile boolean waitForCustomerUserId;
    public volatile boolean sharingFilterForAllPartners;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
        Log.d(TAG, "waitForCustomerUserId " + wait);
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        Log.d(TAG, "init " + key);
        return this;
    }

    public void setSharingFilterForAllPartners() {
        sharingFilterForAllPartners = true;
        Log.d(TAG, "setSharingFilterForAllPartners");
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Event event = new Event(eventName, new HashMap<>(eventValues));
        events.add(event);
        Log.i(TAG, "logEvent " + event);
    }
}
