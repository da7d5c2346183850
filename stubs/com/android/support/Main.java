// Stand-in for an outside hook the launcher activity calls first (its code cannot be had): does
// nothing, so onCreate goes on.
package com.android.support;

import android.app.Activity;

public class Main {
    public static void Start(Activity activity) {
    }
}
