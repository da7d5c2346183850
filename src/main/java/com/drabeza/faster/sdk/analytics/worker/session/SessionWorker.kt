/*
 * Refreshes the session at every foreground and background switch, and in a loop for as long as
 * the SDK scope stays active. The loop and the lifecycle callbacks call the same refresh, so the
 * session records activity while the app runs and at each switch.
 */
package com.drabeza.faster.sdk.analytics.worker.session

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.drabeza.faster.sdk.analytics.FasterAnalytics
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.service.EventService
import com.drabeza.faster.sdk.analytics.service.SessionService
import com.drabeza.faster.sdk.util.DispatcherProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the session current: refreshes it when the app enters or leaves the foreground, and
 * checkpoints it periodically while the app runs, so it expires only after
 * [SessionConfiguration.sessionInactivity] without use.
 */
internal class SessionWorker(
    private val lifecycleService: LifecycleService,
    private val sessionService: SessionService,
    private val eventService: EventService,
    private val sessionConfiguration: SessionConfiguration,
    private val dispatcherProvider: DispatcherProvider
) : LifecycleObserver {

    private var job: Job? = null

    fun start() {
        lifecycleService.addObserver(this)
        // The observer is registered on every call, but only the first call launches the loop.
        if (job != null) return
        job = FasterAnalytics.fasterScope.launch(dispatcherProvider.analyticsDispatcher()) {
            FasterAnalyticsLogger.config("Worker started: Session")
            while (isActive) {
                sessionService.refresh()
                // The wait is the shorter of the inactivity limit and ten seconds. The default 30
                // minutes gives 10 s and a 5 s limit gives 5 s, so a refresh always falls inside
                // each inactivity window.
                delay(minOf(sessionConfiguration.sessionInactivity, REFRESH_DELAY_MILLIS))
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        sessionService.refresh()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        sessionService.refresh()
    }

    companion object {
        private const val REFRESH_DELAY_MILLIS = 10_000L
    }
}
