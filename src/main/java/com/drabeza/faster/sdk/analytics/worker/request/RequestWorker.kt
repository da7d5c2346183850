/*
 * Runs a background coroutine loop that drains a persistent queue of HTTP requests, sending each
 * one in turn and stamping send times on its body. The loop starts when the app is already in the
 * foreground or later enters it. Each pass drops expired rows, removes rows whose response status
 * is handled, and stops on a send error or an unhandled status. A mutex keeps drains from
 * overlapping, and on failure the wait between passes grows exponentially.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.drabeza.faster.sdk.FasterCoroutines
import com.drabeza.faster.sdk.analytics.FasterAnalytics
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.service.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.analytics.service.queue.RequestRow
import com.drabeza.faster.sdk.extensions.FasterNetwork
import com.drabeza.faster.sdk.services.http.HttpResponse
import com.drabeza.faster.sdk.services.http.v1.HttpClient
import com.drabeza.faster.sdk.services.http.v1.Request
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.util.DispatcherProvider
import com.drabeza.faster.sdk.util.filterNotNullValues
import java.io.IOException
import java.time.Clock
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Worker that sends queued API requests to Faster.
 * A single instance is shared through [getInstance].
 */
internal class RequestWorker(
    private val httpClient: HttpClient,
    private val ntpService: NtpService,
    private val queue: PersistentRequestQueue,
    private val context: Context,
    private val lifecycleService: LifecycleService,
    private val scope: CoroutineScope = FasterAnalytics.fasterScope,
    private val dispatcherProvider: DispatcherProvider = FasterCoroutines().dispatcherProvider,
    private val lockOwner: Any? = null,
    private val clock: Clock = Clock.systemDefaultZone()
): LifecycleObserver

 {

    // Only startImmediate assigns this, and nothing shown clears it, so each instance launches at
    // most one loop.
    var job: Job? = null

    private val mutex = Mutex()
    // Reset to 10 s after a successful drain; each failed drain waits this long, then the value
    // doubles.
    private var currentDelay: Long = REQUEST_FALLBACK_DELAY_MILLIS

    init {
        FasterAnalyticsLogger.config("Worker loaded: Request")
    }

    // If the app is already in the foreground, the loop starts now. Otherwise the ON_START
    // observer starts it later, and the job guard turns repeated calls into no-ops.
    fun start() {
        if (lifecycleService.isInForeground()) {
            startImmediate()
        }
        lifecycleService.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        startImmediate()
    }

    fun isStopped(): Boolean {
        // True when no job was ever launched or the launched job has completed or been cancelled.
        return !(job?.isActive ?: false)
    }

    private fun startImmediate() {
        // Any non-null job, even one that has ended, blocks a second launch.
        if (job != null) return
        job = scope.launch(dispatcherProvider.analyticsDispatcher()) {
            FasterAnalyticsLogger.config("Worker started: Request")
            while (isActive) {
                // With no connectivity, each cycle takes 46 s: the 45 s wait plus the 1 s loop
                // delay.
                if (FasterNetwork.hasNetworkConnectivity(context)) {
                    when (sendAllRequestFromQueue()) {
                        ExecutionState.SUCCESS -> currentDelay = REQUEST_FALLBACK_DELAY_MILLIS
                        // Consecutive failures wait 10, 20, 40, 80, 160, then 300 s on every later
                        // failure, each plus the 1 s loop delay.
                        ExecutionState.FAILURE -> currentDelay = exponentiallyBackOff()
                    }
                } else {
                    delay(AWAIT_CONNECTIVITY_MILLIS)
                }

                // just to avoid flooding the thread
                delay(REQUEST_LOOP_DELAY_MILLIS)
            }
        }
    }

    // Synchronized to avoid multiple simultaneous threads trying to send requests.
    suspend fun sendAllRequestFromQueue(): ExecutionState {
        // The lock is held across every network call in the drain, so a concurrent caller waits
        // until the whole queue pass ends.
        mutex.withLock(lockOwner) {
            while (true) {
                // An empty queue counts as success, so the backoff resets.
                if (queue.size() <= 0) return ExecutionState.SUCCESS
                // If peek returns null while size is positive, the loop re-checks the size instead
                // of failing.
                val requestRow = queue.peek() ?: continue
                val requestToSend = requestRow.request

                // removes requests that have expired
                if (requestToSend.isExpired()) {
                    FasterAnalyticsLogger.warn("Request has expired: $requestToSend")
                    queue.remove(requestRow)
                    continue
                }

                FasterAnalyticsLogger.debug("Trying to send request: $requestToSend")
                // Any exception from the send, not only IOException, ends the drain as FAILURE and
                // leaves the row at the head for the next pass.
                runCatching {
                    sendRequest(requestToSend).also(::logResponse)
                }.onSuccess { httpResponse ->
                    if (!completeSuccessfulRequests(httpResponse, requestRow)) {
                        return ExecutionState.FAILURE
                    }
                }.onFailure { throwable ->
                    FasterAnalyticsLogger.warn("Failed to send request: ${throwable.message}", throwable)
                    return ExecutionState.FAILURE
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun sendRequest(request: Request): HttpResponse = httpClient.send(
        request = request.copy(
            body = request.body?.addAvailableTimestamps()
        ),
        baseUrl = "https://collector.example/",
    )

    // The wait happens here, before the next value is returned. From 160 s, doubling gives 320 s,
    // which is capped to 300 s.
    private suspend fun exponentiallyBackOff(): Long {
        delay(currentDelay)
        // number of millis doubles every time but only up to a maximum
        return (currentDelay * REQUEST_FALLBACK_DELAY_FACTOR)
            .toLong()
            .coerceAtMost(MAX_REQUEST_FALLBACK_DELAY_MILLIS)
    }

    // 403 and any other status outside these ranges leaves the request in the queue
    private suspend fun completeSuccessfulRequests(
        httpResponse: HttpResponse,
        requestRow: RequestRow,
    ): Boolean {
        // For example, 204 or 404 notifies the delegate and removes the row, while 403 or 503
        // returns false and the row stays queued.
        when (httpResponse.code) {
            in 200..299 -> {
                requestRow.delegate?.completedWith(httpResponse)
            }

            in 400..402 -> {
                requestRow.delegate?.completedWith(httpResponse)
            }

            in 404..499 -> {
                // removes requests that have errors in their request
                // errored requests won't be retried
                requestRow.delegate?.completedWith(httpResponse)
            }

            else -> return false
        }
        // Reached only for the handled ranges, after the delegate is notified.
        queue.remove(requestRow)
        return true
    }

    private fun logResponse(response: HttpResponse) {
        FasterAnalyticsLogger.debug("Request returned with status code ${response.code}")
        // An empty or null body is not logged.
        response.body?.takeIf { it.isNotEmpty() }?.let {
            FasterAnalyticsLogger.debug("Response body: ${response.body}")
        }
    }

    private fun Map<String, Any?>.addAvailableTimestamps(): Map<String, Any?> {
        // Map.plus lets these timestamp keys replace any same-named keys already in the body.
        return this.plus(
            (mapOf("sentAt" to Date(clock.millis())) + mapOf("ntpSentAt" to ntpService.now())).filterNotNullValues()
        )
    }

    private fun Request.isExpired(): Boolean {
        // For example, createdAt 1,000 ms and a TTL of 5,000 ms make the request expire once the
        // clock passes 6,000 ms.
        return createdAt.time.plus(priority.ttlInMillis) < clock.millis()
    }

    enum class ExecutionState {
        SUCCESS, FAILURE
    }

    companion object {
        private var instance: RequestWorker? = null

        /**
         * Synchronized, so only one instance is ever created. Later calls return that first
         * instance and ignore the arguments they pass.
         */
        @Synchronized
        fun getInstance(
            context: Context,
            persistentRequestQueue: PersistentRequestQueue,
            lifecycleService: LifecycleService,
            ntpService: NtpService,
            okHttpClient: HttpClient,
        ): RequestWorker = instance
            ?: RequestWorker(
                httpClient = okHttpClient,
                ntpService = ntpService,
                queue = persistentRequestQueue,
                context = context,
                lifecycleService = lifecycleService,
            ).also { instance = it }

        private const val AWAIT_CONNECTIVITY_MILLIS = 45000L
        private const val REQUEST_LOOP_DELAY_MILLIS = 1000L

        private const val REQUEST_FALLBACK_DELAY_MILLIS = 10000L
        private const val MAX_REQUEST_FALLBACK_DELAY_MILLIS = 300000L
        private const val REQUEST_FALLBACK_DELAY_FACTOR = 2.0
    }
}
