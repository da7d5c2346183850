/*
 * What the SDK needs from the platform analytics stack: sending events, the first-run flag, the
 * session count, the install id and the activation date.
 */
package adsmanager.core.api

interface IPlatformWrapper {
    fun sendAnalyticsEvent(name: String, parameters: Map<String, String>)
    fun isFirstSession(): Boolean
    fun getSessionCount(): Int
    fun setSessionCount(count: Int)
    fun getFirstInstallId(): String
    fun setFirstInstallId(installId: String)
    fun getActivateDateTimestamp(): Int
    fun setActivateDateTimestamp(timestamp: Int)
}
