// Stand-in for CleverTap's Unity bridge (a remote engagement service): logs the activity hooks.
package com.clevertap.unity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class CleverTapUnityAPI {
    private static final String TAG = "CleverTapUnityAPI";

    public static void onLauncherActivityCreate(Activity activity) {
        Log.d(TAG, "onLauncherActivityCreate " + activity.getIntent());
    }

    public static void onLauncherActivityNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onLauncherActivityNewIntent " + intent);
    }
}
