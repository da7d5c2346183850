/*
 * Verifies that SessionService replaces a session once the SessionClock sees inactivity beyond the
 * configured 60 000 ms, and that closing the old session queues a request. Time is a mutable field
 * read by a custom Clock, and the NtpService returns null, so the test moves time only through
 * that field. The PersistentRequestQueue is a shared instance, so the test empties it first and
 * removes its own entry at the end.
 */
package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.persistence.SessionStore
import com.drabeza.faster.sdk.analytics.service.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.analytics.worker.session.SessionConfiguration
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.util.DispatcherProvider
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Epoch milliseconds that the custom Clock reports; the test advances time by adding to this
     * field.
     */
    private var time = 1_700_000_000_000L
    private val clock = object : Clock() {
        override fun instant(): Instant = Instant.ofEpochMilli(time)
        override fun getZone(): ZoneId = ZoneOffset.UTC
        override fun withZone(zone: ZoneId?) = this
    }
    private val storage = StorageService.getInstance(app)
    private val sessionClock = SessionClock(
        clock, object : NtpService { override fun now(): Date? = null }, storage, SessionConfiguration(sessionInactivity = 60_000)
    )
    private val queue = PersistentRequestQueue.getInstance(app)

    @Test
    fun sessionExpiresAfterInactivityAndIsClosedAndReplaced() {
        // The queue may hold entries from other tests, and the size check below counts only this
        // test's request.
        while (queue.size() > 0) queue.remove(queue.peek()!!)
        val service = SessionService(
            LifecycleService.getInstance(DispatcherProvider()), SessionStore(storage, AnalyticsService.moshi),
            queue, sessionClock, DispatcherProvider()
        )
        val first = service.create(remotelyPersisted = true)

        // Exactly the inactivity limit is not yet expired: expiry needs strictly more than 60 000
        // ms.
        time += 60_000
        assertFalse(sessionClock.isExpired())
        assertEquals(first.id, service.get()!!.id)

        time += 1
        assertTrue(sessionClock.isExpired())
        // get() on an expired session returns a new one and resets the clock, so it is not expired
        // right afterwards.
        val second = service.get()!!
        assertNotEquals(first.id, second.id)
        assertFalse(sessionClock.isExpired())
        // Replacing the session queued exactly one request, the close for the first session's id.
        val close = queue.peek()!!.request
        assertEquals("v3/session/${first.id}/close", close.path)
        assertEquals(1, queue.size())
        // Removing the entry leaves the shared queue empty for other tests.
        queue.remove(queue.peek()!!)
    }
}
