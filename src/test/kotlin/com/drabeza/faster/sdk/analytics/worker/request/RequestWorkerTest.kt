/*
 * Checks RequestWorker.sendAllRequestFromQueue against an in-test HttpClient that records each
 * path and answers with the status the answer function returns. Requests go into the shared
 * PersistentRequestQueue with creation times measured back from a fixed clock, so their ages and
 * TTL cutoffs are exact. The tests pin down the send order (priority first, then age), the TTL
 * boundary, and which responses remove a request and which keep it for the next run.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.service.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker.ExecutionState
import com.drabeza.faster.sdk.services.http.HttpResponse
import com.drabeza.faster.sdk.services.http.v1.HttpClient
import com.drabeza.faster.sdk.services.http.v1.HttpMethod
import com.drabeza.faster.sdk.services.http.v1.Request
import com.drabeza.faster.sdk.services.http.v1.RequestPriority
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.util.DispatcherProvider
import java.io.IOException
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Date
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RequestWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val queue = PersistentRequestQueue.getInstance(app)
    private val now = 1_700_000_000_000L
    private val sent = mutableListOf<String>()
    /**
     * Each test step swaps this to change the status; a throwing function makes the send fail with
     * an IOException.
     */
    private var answer: (String) -> Int = { 200 }
    private val http = object : HttpClient {
        override fun send(request: Request, baseUrl: String): HttpResponse {
            sent += request.path
            return HttpResponse(answer(request.path), "{}")
        }

        // It throws, so any use of get during these runs would fail the test.
        override fun get(httpUrl: HttpUrl) = throw UnsupportedOperationException()
    }
    private val worker = RequestWorker(
        http, object : NtpService { override fun now(): Date? = null }, queue, app,
        LifecycleService.getInstance(DispatcherProvider()), clock = Clock.fixed(Instant.ofEpochMilli(now), ZoneOffset.UTC)
    )

    @Before
    fun emptyQueue() {
        while (queue.size() > 0) queue.remove(queue.peek()!!)
    }

    /**
     * createdAt is now minus ageMillis, so ageMillis is exactly the age the worker sees.
     */
    private fun add(path: String, priority: RequestPriority, ageMillis: Long = 0) =
        queue.add(Request(HttpMethod.POST, path, priority = priority, createdAt = Date(now - ageMillis)))

    private fun send() = runBlocking { worker.sendAllRequestFromQueue() }

    @Test
    fun sendsHighestPriorityFirstThenOldestAndDropsExpiredRequests() {
        add("low", RequestPriority.LOW, ageMillis = 3_000)
        add("high-newer", RequestPriority.HIGH, ageMillis = 1_000)
        add("high-older", RequestPriority.HIGH, ageMillis = 2_000)
        add("essential", RequestPriority.ESSENTIAL)
        // One millisecond past NORMAL's TTL is dropped without being sent. An age equal to
        // DISPOSABLE's TTL is still sent.
        add("expired", RequestPriority.NORMAL, ageMillis = RequestPriority.NORMAL.ttlInMillis + 1)
        add("at-ttl", RequestPriority.DISPOSABLE, ageMillis = RequestPriority.DISPOSABLE.ttlInMillis)

        assertEquals(ExecutionState.SUCCESS, send())
        // ESSENTIAL goes first, then the older HIGH before the newer, then LOW, then DISPOSABLE;
        // "expired" never goes out.
        assertEquals(listOf("essential", "high-older", "high-newer", "low", "at-ttl"), sent)
        assertEquals(0, queue.size())
    }

    @Test
    fun keepsRequestsTheServerFailedOnUntilSentAndDropsRejectedOnes() {
        add("created", RequestPriority.ESSENTIAL)
        add("bad-request", RequestPriority.HIGH)
        add("not-found", RequestPriority.NORMAL)
        add("event", RequestPriority.LOW)
        add("later", RequestPriority.DISPOSABLE)
        // Paths missing from the map get 200.
        answer = { mapOf("created" to 201, "bad-request" to 400, "not-found" to 404, "event" to 403)[it] ?: 200 }

        assertEquals(ExecutionState.FAILURE, send())
        // The run stops at the 403 on "event", so "later" is not tried.
        assertEquals(listOf("created", "bad-request", "not-found", "event"), sent)
        answer = { 503 }
        // A 503 and an IOException also leave "event" at the head of the queue.
        assertEquals(ExecutionState.FAILURE, send())
        answer = { throw IOException("no route") }
        assertEquals(ExecutionState.FAILURE, send())
        assertEquals("event", queue.peek()!!.request.path)
        // Only "event" and "later" remain: the 201 was removed as sent, and the 400 and 404 were
        // dropped.
        assertEquals(2, queue.size())

        answer = { 200 }
        assertEquals(ExecutionState.SUCCESS, send())
        // Once answered 200, the kept request and the one behind it go out in queue order.
        assertEquals(listOf("event", "later"), sent.takeLast(2))
        assertEquals(0, queue.size())
    }
}
