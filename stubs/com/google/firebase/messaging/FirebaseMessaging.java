// Stand-in for Firebase Cloud Messaging. Firebase's SDKs are served, but the app holds no Firebase
// project settings, without which they refuse to start or stay disabled; messaging and dynamic
// links also need Google Play services. The registration token, which the FCM server would issue,
// is made once per process; auto-init is kept. Each call is logged.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private volatile boolean autoInitEnabled;
    private volatile String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
        Log.d(TAG, "autoInitEnabled " + enabled);
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            Log.d(TAG, "registered, token " + token);
        }
        return Tasks.forResult(token);
    }
}
