/*
 * Exposes the analytics session service for reading the session, editing its properties, geo point
 * and user ID, resetting it, and registering create, update and close callbacks. Each edit works
 * inside the service's get callback: a modified copy goes to update, and the unchanged session is
 * returned.
 */
package com.drabeza.faster.sdk.analytics

import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.model.GeoPoint
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import kotlinx.coroutines.Job

class FasterSession(private val analytics: AnalyticsService) {

    fun get() = analytics.sessionService.get()

    fun putProperty(key: String, value: Boolean) = safelyPutProperty(key, value)

    fun putProperty(key: String, value: Number) = safelyPutProperty(key, value)

    fun putProperty(key: String, value: String) = safelyPutProperty(key, value)

    /**
     * Incoming keys override existing ones, and the merged map goes through the same check as
     * updateProperties. A null session means no change.
     */
    fun putProperties(sessionProperties: Map<String, Any>) {
        analytics.sessionService.get()?.let {
            updateProperties(it.properties + sessionProperties)
        }
    }

    /**
     * When the key is absent, the lambda still passes an equal copy to update.
     */
    fun removeProperty(key: String) {
        analytics.sessionService.get { session ->
            analytics.sessionService.update(
                session.copy(
                    properties = session.properties - key
                )
            )
            session
        }
    }

    fun updateProperties(
        sessionProperties: Map<String, Any>
    ) {
        // Empty maps pass. A single value that is not a Boolean, Number or String rejects the
        // whole map, logs an error and leaves the session unchanged.
        val isValid = sessionProperties.values.distinct()
            .map { it !is Boolean && it !is Number && it !is String }
            .distinct()
            .contains(true).not()
        if (isValid) {
            // Stores the given map as is, so properties missing from it are removed.
            analytics.sessionService.get { session ->
                analytics.sessionService.update(
                    session.copy(
                        properties = sessionProperties
                    )
                )
                session
            }
        } else {
            FasterAnalyticsLogger.error("Unsupported session property, only bool, number or string are permitted")
        }
    }

    fun updateGeoPoint(
        geoPoint: GeoPoint
    ) {
        analytics.sessionService.get { session ->
            analytics.sessionService.update(
                session.copy(
                    geoPoint = geoPoint
                )
            )
            session
        }
    }

    fun updateUserId(
        userId: String
    ) {
        analytics.sessionService.get { session ->
            analytics.sessionService.update(
                session.copy(
                    userId = userId
                )
            )
            session
        }
    }

    fun reset() = analytics.sessionService.reset()

    fun onCreate(block: (session: Session) -> Unit): Job = analytics.sessionService.onCreate(block)

    fun onUpdate(block: (session: Session) -> Unit): Job = analytics.sessionService.onUpdate(block)

    fun onClose(block: (session: Session) -> Unit): Job = analytics.sessionService.onClose(block)

    /**
     * Reached only through the typed putProperty overloads, so the value needs no runtime type
     * check.
     */
    private fun safelyPutProperty(key: String, value: Any) {
        analytics.sessionService.get { session ->
            analytics.sessionService.update(
                session.copy(
                    properties = session.properties + (key to value)
                )
            )
            session
        }
    }

}
