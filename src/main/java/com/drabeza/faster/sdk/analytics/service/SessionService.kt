/*
 * Keeps one analytics session in SessionStore and manages its life: it creates the session, hands
 * it out, updates it, and on refresh decides whether to keep, replace or close it. Every change to
 * the stored session happens under a ReentrantLock. Because the lock is reentrant, refresh and get
 * can call reset, create and close while already holding it. Update and close requests are queued
 * only for sessions marked remotelyPersisted, which push sets after it queues the create request.
 * Create, update and close events are also published on conflated channels that onCreate, onUpdate
 * and onClose subscribe to.
 */
package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.analytics.model.requests.CloseSessionRequestBody
import com.drabeza.faster.sdk.analytics.model.requests.CreateSessionRequestBody
import com.drabeza.faster.sdk.analytics.model.requests.FasterAnalyticsServerAPI
import com.drabeza.faster.sdk.analytics.model.requests.UpdateSessionRequestBody
import com.drabeza.faster.sdk.analytics.persistence.SessionStore
import com.drabeza.faster.sdk.analytics.service.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.extensions.subscribe
import com.drabeza.faster.sdk.services.http.v1.Request
import com.drabeza.faster.sdk.services.http.v1.RequestPriority
import com.drabeza.faster.sdk.util.DispatcherProvider
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

internal class SessionService(
    private val lifecycleService: LifecycleService,
    private val sessionStore: SessionStore,
    private val queue: PersistentRequestQueue,
    private val sessionClock: SessionClock,
    private val dispatcherProvider: DispatcherProvider,
    private val keepSessionsOpenedInBackground: Boolean = false
) {
    /**
     * A conflated channel keeps only the latest unread session, so a slow subscriber can miss
     * earlier events. trySend never suspends, so it is safe to call while the lock is held.
     */
    private val onCreateChannel = Channel<Session>(Channel.CONFLATED)
    private val onUpdateChannel = Channel<Session>(Channel.CONFLATED)
    private val onCloseChannel = Channel<Session>(Channel.CONFLATED)
    private val lock = ReentrantLock()

    /**
     * Replaces whatever session is stored without closing it; callers that must close the old one
     * first go through reset.
     */
    fun create(remotelyPersisted: Boolean = false): Session {
        val session = newSession().copy(remotelyPersisted = remotelyPersisted)

        lock.withLock {
            sessionStore.setSession(session)
        }

        // Runs after the new session is stored, so the clock checkpoint belongs to the session
        // that is now current.
        checkpoint()
        onCreateChannel.trySend(session)
        return session
    }

    fun get(block: ((Session) -> Session)? = null): Session? {
        lock.withLock {
            // An expired clock resets the session before it is handed out
            var session: Session? = sessionStore.getSession().let {
                // On expiry, reset closes the stored session and stores a new one, and block then
                // receives the new session. The value block returns is handed back to the caller
                // but is not saved; saving it takes a call to update.
                if (sessionClock.isExpired()) {
                    reset()
                } else {
                    it
                }
            }
            session = session?.let { current ->
                block?.invoke(current) ?: current
            }
            return session
        }
    }

    fun update(session: Session) {
        lock.withLock {
            // A session equal to the stored one is a no-op: no timestamps are stamped, no request
            // is queued and no event is sent.
            if (session != sessionStore.getSession()) {
                val updatedSession = session.copy(
                    updatedAt = sessionClock.deviceTime,
                    ntpUpdatedAt = sessionClock.ntpTime
                )

                // The remotelyPersisted flag is read from the stored session, not from the
                // argument, so a caller holding a stale copy cannot skip or force the server
                // update.
                if (sessionStore.getSession()
                        ?.remotelyPersisted == true
                ) {
                    sendUpdateSessionRequest(updatedSession)
                }

                sessionStore.setSession(updatedSession)
                onUpdateChannel.trySend(updatedSession)
            }
        }
    }

    /**
     * The mode is fixed at construction and cannot change between calls.
     */
    fun refresh() {
        if (keepSessionsOpenedInBackground) {
            refreshKeepingSessionsOpenedInBackground()
        } else {
            refreshDefaultBehavior()
        }
    }

    private fun refreshKeepingSessionsOpenedInBackground() {
        lock.withLock {
            sessionStore.getSession()?.let { currentSession ->
                val isCurrentSessionExpired = sessionClock.isExpired()
                val isAppInBackground = lifecycleService.isInBackground()

                when {
                    // With this mode, background alone never resets. An expired session in the
                    // foreground is replaced, a live one in either state only checkpoints, and an
                    // expired one in the background is closed.
                    isCurrentSessionExpired.and(isAppInBackground.not()) -> {
                        logReason(isCurrentSessionExpired)
                        reset()
                    }

                    isCurrentSessionExpired.not() -> {
                        checkpoint()
                    }

                    // The two earlier branches already cover every live session and an expired one
                    // in the foreground, so this branch is reached only for an expired session in
                    // the background.
                    isAppInBackground.and(isCurrentSessionExpired) -> {
                        close(currentSession)
                    }
                }
            }
        }
    }

    private fun refreshDefaultBehavior() {
        lock.withLock {
            sessionStore.getSession()?.let { currentSession ->
                val isCurrentSessionExpired = sessionClock.isExpired()
                val isAppInBackground = lifecycleService.isInBackground()

                // This condition reduces to "in foreground and (expired or createdInBackground)",
                // because the final and cancels the background term. For example, foreground, not
                // expired, createdInBackground true gives reset. Foreground, not expired, created
                // in foreground gives checkpoint. Background and expired gives close. Background
                // and not expired matches no branch, so nothing happens.
                when {
                    isAppInBackground
                        .or(isCurrentSessionExpired)
                        .or(currentSession.createdInBackground)
                        .and(isAppInBackground.not()) -> {
                        // When a session is both expired and created in background, only the
                        // created-in-background reason is logged.
                        logReason(isCurrentSessionExpired, currentSession)
                        reset()
                    }

                    isAppInBackground.not()
                        .and(isCurrentSessionExpired.not()) -> {
                        checkpoint()
                    }

                    isAppInBackground
                        .and(isCurrentSessionExpired) -> {
                        close(currentSession)
                    }
                }
            }
        }
    }

    /**
     * The closed session is then overwritten in the store by the new one that create returns, so
     * the result is never null here.
     */
    fun reset(): Session? {
        lock.withLock {
            sessionStore.getSession()?.let {
                close(it)
            }
            return create()
        }
    }

    fun push(device: Device): Session {
        lock.withLock {
            // If nothing is stored, a local session is created first. The create request is queued
            // only while remotelyPersisted is false, so repeated pushes queue it once.
            return (sessionStore.getSession() ?: create()).also { session ->
                if (session.remotelyPersisted.not()) {
                    val createSessionRequest = buildCreateSessionRequest(session, device)
                    send(createSessionRequest)
                    // Marking the session as persisted here is what later lets update and close
                    // queue their requests.
                    sessionStore.setSession(session.copy(remotelyPersisted = true))
                }
            }
        }
    }

    private fun newSession() = Session(
        id = UUID.randomUUID(),
        geoPoint = null,
        createdInBackground = lifecycleService.isInBackground(),
        startedAt = this.sessionClock.deviceTime,
        ntpStartedAt = this.sessionClock.ntpTime
    )

    private fun close(session: Session) {
        lock.withLock {
            // Returning early stops a session already marked closed from firing a second close
            // event or request.
            if (session.closed) {
                return
            }

            // The close event fires for every unclosed session, including local-only ones. Those
            // are never marked closed, so closing them again fires the event again.
            onCloseChannel.trySend(session)

            // Only sessions known to the server are marked closed and reported
            if (session.remotelyPersisted) {
                sessionStore.setSession(session.copy(closed = true))
                // The close time is the pair of device and NTP times that the session clock works
                // out for this session.
                sendCloseSessionRequest(session.id, sessionClock.getSessionCloseTime(session))
            }
        }
    }

    fun onCreate(block: (Session) -> Unit): Job = onCreateChannel.subscribe(
        block, dispatcherProvider.subscriberDispatcher()
    )

    fun onUpdate(block: (Session) -> Unit): Job = onUpdateChannel.subscribe(
        block, dispatcherProvider.subscriberDispatcher()
    )

    fun onClose(block: (Session) -> Unit): Job = onCloseChannel.subscribe(
        block, dispatcherProvider.subscriberDispatcher()
    )

    private fun checkpoint() {
        sessionClock.storeCheckpoint()
    }

    /**
     * Every server request goes through the persistent queue; this class never sends directly.
     */
    private fun send(request: Request) {
        queue.add(request)
    }

    private fun logReason(
        isCurrentSessionExpired: Boolean,
        currentSession: Session? = null
    ) {
        if (currentSession?.createdInBackground == true) {
            FasterAnalyticsLogger.info("Session reset because it was created in background")
        } else if (isCurrentSessionExpired) {
            FasterAnalyticsLogger.info("Session reset because it expired")
        }
    }

    /**
     * Create is queued with HIGH priority, while update and close use NORMAL. The body joins the
     * device fields with the session's start timestamps and properties.
     */
    private fun buildCreateSessionRequest(session: Session, device: Device) = Request(
        method = FasterAnalyticsServerAPI.CREATE_SESSION_METHOD,
        path = "v3/session",
        priority = RequestPriority.HIGH,
        body = CreateSessionRequestBody(
            sessionId = session.id,
            deviceId = device.id,
            userId = session.userId,
            geoPoint = session.geoPoint,
            systemVersion = device.systemVersion,
            appVersion = device.appVersion,
            buildNumber = device.buildNumber,
            sdkVersion = device.sdkVersion,
            pushToken = device.pushToken,
            cloudId = device.cloudId,
            carrierId = device.carrierId,
            timezone = device.timezone,
            language = device.language,
            deviceProperties = device.properties,
            sessionProperties = session.properties,
            createdInBackground = session.createdInBackground,
            localTimestamp = session.startedAt,
            ntpLocalTimestamp = session.ntpStartedAt
        ).toMap()
    )

    private fun sendUpdateSessionRequest(updatedSession: Session) {
        send(Request(
            method = FasterAnalyticsServerAPI.UPDATE_SESSION_METHOD,
            path = "v3/session/{id}".replace("{id}", updatedSession.id.toString()),
            priority = RequestPriority.NORMAL,
            body = UpdateSessionRequestBody(
                id = updatedSession.id,
                userId = updatedSession.userId,
                geoPoint = updatedSession.geoPoint,
                properties = updatedSession.properties,
                updatedAt = updatedSession.updatedAt ?: sessionClock.deviceTime,
                ntpUpdatedAt = updatedSession.ntpUpdatedAt
            ).toMap(),

            )
        )
    }

    private fun sendCloseSessionRequest(
        id: UUID,
        closeTime: Pair<FasterClock.Device, FasterClock.Ntp?>
    ) {
        // The pair is split into device and NTP times. A null NTP time leaves ntpAt null in the
        // body.
        closeTime.let { (deviceTime, ntpTime) ->
            send(Request(
                method = FasterAnalyticsServerAPI.CLOSE_SESSION_METHOD,
                path = "v3/session/{id}/close".replace("{id}", id.toString()),
                priority = RequestPriority.NORMAL,
                body = CloseSessionRequestBody(
                    sessionId = id,
                    deviceAt = deviceTime.asDate(),
                    ntpAt = ntpTime?.asDate()
                ).toMap()
            ))
        }
    }
}
