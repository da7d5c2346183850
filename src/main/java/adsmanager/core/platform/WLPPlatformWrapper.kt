/*
 * Implements IPlatformWrapper on the platform analytics library: events and the install id come
 * from AnalyticsManager, and first-run and activation date come from AnalyticsInfoRetriever using
 * the activity.
 */
package adsmanager.core.platform

import adsmanager.core.api.IPlatformWrapper

import android.app.Activity

import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.analytics.AnalyticsManager

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class WLPPlatformWrapper(
    val activity: Activity
) : IPlatformWrapper {

    /**
     * A getter, so getInstance is called on each use rather than once at construction.
     */
    private val analytics: AnalyticsManager get() = AnalyticsManager.getInstance()

    override fun sendAnalyticsEvent(name: String, parameters: Map<String, String>) {
        analytics.sendEvent(name, parameters)
    }

    override fun isFirstSession(): Boolean = AnalyticsInfoRetriever.getLegacyIsFirstRun(activity)

    override fun getSessionCount(): Int = 0

    override fun setSessionCount(count: Int) { }

    override fun getFirstInstallId(): String = analytics.fiu

    override fun setFirstInstallId(installId: String) { }

    override fun getActivateDateTimestamp(): Int {
        val dateString = AnalyticsInfoRetriever.getLegacyActivationDate(activity) // "yyyy-MM-dd"
        // The date is parsed as midnight UTC, so 1970-01-02 gives 86400; a parse failure or a null
        // result gives 0.
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val date = sdf.parse(dateString) ?: return 0
            (date.time / 1000).toInt()
        } catch (e: Exception) {
            0
        }
    }

    override fun setActivateDateTimestamp(timestamp: Int) { }
}
