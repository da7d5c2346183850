// Stand-in for an outside hook the launcher activity calls first (its code cannot be had): does
// nothing, so onCreate goes on.
package smalihelper;

import android.app.Activity;

public class heIran {
    public static void get(Activity activity) {
    }
}
