/*
 * Switches the debug console stores on the device: forced test mediation and the overlay panels.
 */
package adsmanager.core.debug

import android.content.Context

object DebugPreferences {
    private const val PREFS = "wild_ads_debug"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isForcedTestMode(context: Context): Boolean = prefs(context).getBoolean("forced_test_mode", false)

    fun isPanelEnabled(context: Context, panel: String): Boolean = prefs(context).getBoolean("panel_$panel", false)
}
