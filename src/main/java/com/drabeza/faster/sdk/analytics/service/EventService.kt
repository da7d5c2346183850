package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.model.Event
import com.drabeza.faster.sdk.analytics.model.requests.EventTrackRequestBody
import com.drabeza.faster.sdk.analytics.model.requests.EventTracking
import com.drabeza.faster.sdk.analytics.model.requests.EventTrackingWrapper
import com.drabeza.faster.sdk.analytics.model.requests.FasterAnalyticsServerAPI
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.analytics.service.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.analytics.worker.request.DispatchBuffer
import com.drabeza.faster.sdk.analytics.worker.request.Dispatcher
import com.drabeza.faster.sdk.services.http.v1.Request
import com.drabeza.faster.sdk.services.http.v1.RequestPriority
import com.drabeza.faster.sdk.services.ntp.NtpService
import java.time.Clock
import java.util.Date
import java.util.UUID

/**
 * Event service is responsible for registering events for the events tracking edge.
 * This service is responsible for registering events and dispatching them to the server.
 */
internal class EventService(
    private val deviceStore: DeviceStore,
    private val sessionService: SessionService,
    private val ntpService: NtpService,
    private val queue: PersistentRequestQueue,
    lifecycleService: LifecycleService,
    private val clock: Clock = Clock.systemDefaultZone()
) : Dispatcher<EventTrackingWrapper> {
    /**
     * The buffer hands batches back to handle. It is declared before the init block, so it already
     * exists when the crash handler below is installed.
     */
    private val buffer: DispatchBuffer<EventTrackingWrapper> =
        DispatchBuffer(lifecycleService, dispatcher = this, clock = clock)


    init {
        // Register on crashing with uncaught exception handler
        dispatchEventsOnCrashing()
    }


    /**
     * Handle a list of element and dispatch it to the queue related with request.
     * This method is responsible for grouping the elements by device and session and
     * adding one request per group to the queue.
     * @param elements list of elements to be dispatched.
     */
    override suspend fun handle(elements: List<EventTrackingWrapper>) {
        elements
            .groupBy {
                // Each device and session pair becomes its own request, because one request body
                // carries a single device id and session id.
                it.deviceId to it.sessionId
            }
            .map {
                toRequestBody(it)
            }
            .forEach {
                addRequestToQueue(it)
            }
    }


    /**
     * Register an event. This method is responsible for registering the event in the buffer.
     * @param event event to be registered.
     */
    fun register(event: Event) {
        // If no device is stored, the event is dropped rather than buffered.
        val device = deviceStore.getDevice() ?: return
        // The session is resolved when the event is registered, so the event keeps that session
        // even if its batch is sent later.
        val session = sessionService.push(device)
        buffer put EventTrackingWrapper(device.id, session.id, event.toEventTracking())
    }


    private fun toRequestBody(
        groupedEvents: Map.Entry<Pair<UUID, UUID>, List<EventTrackingWrapper>>
    ): Map<String, *> {
        val (deviceId, sessionId) = groupedEvents.idPair()
        return EventTrackRequestBody(deviceId, sessionId, groupedEvents.events()).toMap()
    }

    private suspend fun addRequestToQueue(requestBody: Map<String, *>): Long {
        // Each group is added to the persistent queue as a separate low priority request. handle
        // does not use the returned Long.
        return queue.addSus(
            Request(
                FasterAnalyticsServerAPI.TRACK_EVENTS_METHOD,
                "v3/event",
                body = requestBody,
                priority = RequestPriority.LOW
            )
        )
    }

    /**
     * Both timestamps are taken when the event is registered, not when its batch is sent.
     * localTimestamp uses the injected clock and ntpLocalTimestamp comes from ntpService.
     */
    private fun Event.toEventTracking() = EventTracking(
        eventId = id,
        externalId = externalId,
        eventType = type,
        eventTypeRevision = revision,
        dimensions = dimensions,
        localTimestamp = Date(clock.millis()),
        ntpLocalTimestamp = ntpService.now()
    )

    private fun dispatchEventsOnCrashing() {
        try {
            val previousDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            // This wraps the handler that was installed before. Buffered events are dispatched
            // first, and then the crash is passed on to the previous handler.
            Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
                FasterAnalyticsLogger.info("Dispatching events because app crashed")
                buffer.dispatch()
                previousDefaultExceptionHandler.uncaughtException(thread, exception)
            }
        } catch (exception: Exception) {
            // If installing the handler fails, only dispatch on crash is lost, and the service
            // still registers events.
            FasterAnalyticsLogger.error("Error while setting default uncaught exception handler", exception)
        }
    }
}
