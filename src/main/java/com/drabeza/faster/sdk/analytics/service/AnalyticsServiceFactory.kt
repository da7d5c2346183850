/*
 * Wires the analytics subsystem together by building every collaborator as a default parameter and
 * passing the resulting graph to AnalyticsService. Single instances of storage, lifecycle, NTP,
 * the persistent queue and the session service are shared by all services that need them. As a
 * result, events, device updates and sessions go through the same request queue and time source.
 */
package com.drabeza.faster.sdk.analytics.service

import android.content.Context
import com.drabeza.faster.sdk.FasterCoroutines
import com.drabeza.faster.sdk.analytics.FeatureConfiguration
import com.drabeza.faster.sdk.analytics.cloud.CloudService
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.analytics.persistence.SessionStore
import com.drabeza.faster.sdk.analytics.service.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.analytics.worker.request.RequestJobScheduler
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorkerFactory
import com.drabeza.faster.sdk.analytics.worker.session.SessionConfiguration
import com.drabeza.faster.sdk.analytics.worker.session.SessionWorker
import com.drabeza.faster.sdk.services.http.HttpConfiguration
import com.drabeza.faster.sdk.services.ntp.TrueTimeNtpService
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.util.DispatcherProvider
import com.squareup.moshi.Moshi
import java.time.Clock

/**
 * Single entry point for building AnalyticsService, and any dependency can be replaced by passing
 * it explicitly. Unless supplied, each call constructs a fresh DeviceStore, SessionStore, services
 * and workers. Constructing DeviceStore already reads and writes the device ID in storage.
 * requestBufferFlushInterval is forwarded unchanged as eventsFlushIntervalSec, including null.
 */
object AnalyticsServiceFactory {
    /**
     * Default values are evaluated left to right and may refer only to earlier parameters, which
     * fixes the order. storageService must precede cloudService, deviceStore, sessionStore and
     * sessionClock, and sessionService must precede deviceService, eventService and sessionWorker.
     * Overriding an early parameter propagates into every later default built from it. For
     * example, a custom storageService changes what DeviceStore, SessionStore, CloudService and
     * SessionClock read and write. Overriding a later parameter does not rewire earlier ones: a
     * requestWorker passed explicitly ignores a custom persistentQueue.
     */
    internal fun create(
        context: Context,
        sessionConfiguration: SessionConfiguration,
        featureConfiguration: FeatureConfiguration,
        httpConfiguration: HttpConfiguration,
        requestBufferFlushInterval: Long?,
        moshi: Moshi = AnalyticsService.moshi,
        requestJobScheduler: RequestJobScheduler = RequestJobScheduler,
        dispatcherProvider: DispatcherProvider = FasterCoroutines().dispatcherProvider,
        lifecycleService: LifecycleService = LifecycleService.getInstance(dispatcherProvider),
        storageService: StorageService = StorageService.getInstance(context),
        ntpService: TrueTimeNtpService = TrueTimeNtpService.getInstance(),
        cloudService: CloudService = CloudService(
            context,
            featureConfiguration,
            storageService
        ),
        deviceStore: DeviceStore = DeviceStore(context, storageService, moshi),
        sessionStore: SessionStore = SessionStore(storageService, moshi),
        persistentQueue: PersistentRequestQueue = PersistentRequestQueue.getInstance(context),
        requestWorker: RequestWorker = RequestWorkerFactory.create(
            context,
            dispatcherProvider,
            httpConfiguration = httpConfiguration,
            persistentRequestQueue = persistentQueue
        ),
        sessionClock: SessionClock = SessionClock(
            clock = Clock.systemDefaultZone(),
            ntpService = ntpService,
            storage = storageService,
            configuration = sessionConfiguration
        ),
        sessionService: SessionService = SessionService(
            lifecycleService = lifecycleService,
            sessionStore = sessionStore,
            queue = persistentQueue,
            sessionClock = sessionClock,
            dispatcherProvider = dispatcherProvider,
            keepSessionsOpenedInBackground = featureConfiguration.keepSessionsOpenedInBackground
        ),
        deviceService: DeviceService = DeviceService(
            lifecycleService = lifecycleService,
            context = context,
            deviceStore = deviceStore,
            sessionService = sessionService,
            cloudService = cloudService,
            ntpService = ntpService,
            queue = persistentQueue,
            dispatcherProvider = dispatcherProvider
        ),
        eventService: EventService = EventService(
            deviceStore = deviceStore,
            sessionService = sessionService,
            ntpService = ntpService,
            queue = persistentQueue,
            lifecycleService = lifecycleService
        ),
        sessionWorker: SessionWorker = SessionWorker(
            lifecycleService = lifecycleService,
            sessionService = sessionService,
            eventService = eventService,
            sessionConfiguration = sessionConfiguration,
            dispatcherProvider = dispatcherProvider
        )
    ) = AnalyticsService(
        context = context,
        eventsFlushIntervalSec = requestBufferFlushInterval,
        requestJobScheduler = requestJobScheduler,
        lifecycleService = lifecycleService,
        deviceStore = deviceStore,
        requestWorker = requestWorker,
        sessionWorker = sessionWorker,
        sessionService = sessionService,
        deviceService = deviceService,
        eventService = eventService
    )
}
