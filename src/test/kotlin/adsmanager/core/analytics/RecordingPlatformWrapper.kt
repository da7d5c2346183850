/*
 * Events are appended in arrival order, so tests read the latest with last() and can clear() the
 * list between steps. Session queries return fixed values (first session, count 1, install id
 * fiu-1, timestamp 0), and every setter discards its input.
 */
package adsmanager.core.analytics

import adsmanager.core.api.IPlatformWrapper

/** Test double for the platform analytics stack: keeps the events it is given. */
class RecordingPlatformWrapper : IPlatformWrapper {
    val events = mutableListOf<Pair<String, Map<String, String>>>()

    override fun sendAnalyticsEvent(name: String, parameters: Map<String, String>) {
        events += name to parameters
    }

    override fun isFirstSession() = true
    override fun getSessionCount() = 1
    override fun setSessionCount(count: Int) = Unit
    override fun getFirstInstallId() = "fiu-1"
    override fun setFirstInstallId(installId: String) = Unit
    override fun getActivateDateTimestamp() = 0
    override fun setActivateDateTimestamp(timestamp: Int) = Unit
}
