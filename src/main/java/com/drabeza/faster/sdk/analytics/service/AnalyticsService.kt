/*
 * Starts analytics in a fixed order: the device is created or refreshed, the session is pushed for
 * it, and then the request and session workers run. It also observes the process lifecycle so that
 * queued requests are handed to the job scheduler when the app goes to the background.
 */
package com.drabeza.faster.sdk.analytics.service

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.analytics.worker.request.RequestJobScheduler
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker
import com.drabeza.faster.sdk.analytics.worker.session.SessionWorker
import com.drabeza.faster.sdk.util.fasterMoshiBuilder
import com.squareup.moshi.Moshi

/**
 * The analytics graph built by [AnalyticsServiceFactory]. [start] registers the device (or
 * refreshes it), pushes the session and starts the workers; in background the queue is handed to
 * the job scheduler.
 */
class AnalyticsService internal constructor(
    private val context: Context,
    eventsFlushIntervalSec: Long?,
    private val requestJobScheduler: RequestJobScheduler,
    private val lifecycleService: LifecycleService,
    private val deviceStore: DeviceStore,
    private val requestWorker: RequestWorker,
    private val sessionWorker: SessionWorker,
    internal val sessionService: SessionService,
    internal val deviceService: DeviceService,
    internal val eventService: EventService
) : LifecycleObserver {

    internal fun start() {
        // With no stored device data a device is created, tracking an install only when the store
        // reports a new install; otherwise the stored device is refreshed and read back.
        val device = if (deviceStore.data == null) {
            deviceService.create(trackInstall = deviceStore.isNewInstall)
        } else {
            deviceService.refresh()
            deviceService.get()!!
        }
        // The session needs the device, so it is pushed after the device is settled and before the
        // workers start.
        sessionService.push(device)
        requestWorker.start()
        sessionWorker.start()
        lifecycleService.addObserver(this)
        FasterAnalyticsLogger.config("Service started: Analytics")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        requestJobScheduler.schedule(context)
    }

    companion object {
        /**
         * One Moshi instance, shared by the request queue and the request worker factory.
         */
        val moshi: Moshi = fasterMoshiBuilder().build()
    }
}
