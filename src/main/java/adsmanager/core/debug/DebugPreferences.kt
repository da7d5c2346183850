/*
 * Switches the debug console stores on the device: here, forced test mediation.
 */
package adsmanager.core.debug

import android.content.Context

object DebugPreferences {
    fun isForcedTestMode(context: Context): Boolean =
        context.getSharedPreferences("wild_ads_debug", Context.MODE_PRIVATE).getBoolean("forced_test_mode", false)
}
