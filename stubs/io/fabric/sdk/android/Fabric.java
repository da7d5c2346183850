// Stand-in for Fabric (the old Crashlytics host SDK; not served by Maven Central): records that it
// was initialized with its kits.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    private static volatile boolean initialized;

    public static void with(Context context, Object... kits) {
        initialized = true;
        Log.d("Fabric", "initialized with " + Arrays.toString(kits));
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
