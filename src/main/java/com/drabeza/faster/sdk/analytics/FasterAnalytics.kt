/*
 * Starts analytics once per process. start builds the AnalyticsService on the application context
 * with default session, feature and HTTP configurations, creates the device, session and event
 * facades over it, and then starts it.
 */
package com.drabeza.faster.sdk.analytics

import android.content.Context
import com.drabeza.faster.sdk.FasterCoroutines
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.analytics.service.AnalyticsServiceFactory
import com.drabeza.faster.sdk.analytics.worker.session.SessionConfiguration
import com.drabeza.faster.sdk.services.http.HttpConfiguration
import kotlinx.coroutines.CoroutineScope

/**
 * Entry point of Faster analytics: [start] builds the analytics service once and exposes the
 * device, session and event facades.
 */
object FasterAnalytics {

    internal val fasterScope: CoroutineScope get() = FasterCoroutines.scope

    private var service: AnalyticsService? = null

    /**
     * Only start assigns these. Touching them before start throws
     * UninitializedPropertyAccessException.
     */
    lateinit var device: FasterDevice
        private set
    lateinit var session: FasterSession
        private set
    lateinit var event: FasterEvent
        private set

    /**
     * Later calls do nothing.
     */
    @Synchronized
    fun start(context: Context) {
        if (service != null) return
        val analytics = AnalyticsServiceFactory.create(
            context.applicationContext,
            SessionConfiguration(),
            FeatureConfiguration(),
            HttpConfiguration(),
            null
        )
        device = FasterDevice(analytics)
        session = FasterSession(analytics)
        event = FasterEvent(analytics)
        analytics.start()
        // service is set last, so if building or starting throws, a later start call tries again
        // and replaces the facades.
        service = analytics
    }
}
