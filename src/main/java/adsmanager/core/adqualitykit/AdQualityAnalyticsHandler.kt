/*
 * Callback receiving every analytics event name with its parameter map.
 */
package adsmanager.core.adqualitykit

fun interface AdQualityAnalyticsHandler {
    fun onEvent(eventName: String, parameters: Map<String, Any?>)
}
