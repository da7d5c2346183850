// Stand-in for the maker's platform analytics SDK, which is not in this tree.
/*
 * Install facts the analytics stack keeps on the device: whether this run is the app's first, the
 * activation date (the first run's day, "yyyy-MM-dd") and the first-install id.
 */
package com.beltatia.platform.services.analytics

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object AnalyticsInfoRetriever {
    private const val PREFS = "beltatia_analytics"
    private var firstRun: Boolean? = null

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Records the install on the first call of a process; true when no install was recorded before. */
    @Synchronized
    private fun ensureInstall(context: Context) {
        if (firstRun != null) return
        val prefs = prefs(context)
        firstRun = !prefs.contains("activation_date")
        if (firstRun == true) {
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            prefs.edit().putString("activation_date", today).putString("fiu", UUID.randomUUID().toString()).apply()
        }
        AnalyticsManager.getInstance().fiu = prefs.getString("fiu", null) ?: AnalyticsManager.getInstance().fiu
    }

    @JvmStatic
    fun getLegacyIsFirstRun(context: Context): Boolean {
        ensureInstall(context)
        return firstRun == true
    }

    @JvmStatic
    fun getLegacyActivationDate(context: Context): String? {
        ensureInstall(context)
        return prefs(context).getString("activation_date", null)
    }
}
