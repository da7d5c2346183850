package com.drabeza.faster.sdk.analytics.worker.request

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.drabeza.faster.sdk.FasterCoroutines
import com.drabeza.faster.sdk.analytics.FasterAnalytics
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import java.time.Clock
import java.util.concurrent.ArrayBlockingQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [DispatchBuffer] is a buffer that accumulates objects until it reaches a limit,
 * then it dispatches its content to a [Dispatcher]. It continuously dispatches
 * if [automaticDispatch] is set to true.
 *
 * While on foreground, objects go to an inner memory buffer.
 * Once they arrive at the buffer limit (configured in [bufferSize]),
 * or, even if not full, once [DISPATCH_LOOP_DELAY_MILLIS] has elapsed since
 * the last dispatch, the buffer content is dispatched to a [Dispatcher].
 *
 * While on background, all objects are dispatched immediately.
 */
internal class DispatchBuffer<T>(
    private val lifecycleService: LifecycleService,
    private val bufferSize: Int = DEFAULT_BUFFER_SIZE,
    private val dispatcher: Dispatcher<T>,
    private val scope: CoroutineScope = FasterAnalytics.fasterScope,
    private val coroutineContext: CoroutineContext = FasterCoroutines.dispatcherProvider.analyticsDispatcher(),
    private val lockOwner: Any? = null,
    private val automaticDispatch: Boolean = true,
    private val queue: ArrayBlockingQueue<T> = ArrayBlockingQueue(bufferSize),
    private val clock: Clock = Clock.systemDefaultZone()
) : LifecycleObserver {

    private var lastDispatch = clock.millis()
    private val mutex = Mutex()

    private fun minTimeSinceLastDispatchElapsed(): Boolean =
        (clock.millis() - lastDispatch) > DISPATCH_LOOP_DELAY_MILLIS

    init {
        lifecycleService.addObserver(this)
        scope.launch(coroutineContext) {
            while (automaticDispatch && isActive) {
                // The check is strict and the loop sleeps for the same 10 s, so a tick landing
                // exactly 10 000 ms after the last flush waits one more period.
                if (queue.size >= bufferSize || minTimeSinceLastDispatchElapsed())
                    // Only this loop resets lastDispatch; flushes from put or a pause do not
                    // restart the timer.
                    dispatchSuspend().also { lastDispatch = clock.millis() }
                delay(DISPATCH_LOOP_DELAY_MILLIS)
            }
        }
    }

    internal infix fun put(element: T) {
        scope.launch(coroutineContext) {
            putSus(element)
        }
    }

    internal fun dispatch() {
        scope.launch(coroutineContext) {
            dispatchSuspend()
        }
    }

    private suspend fun putSus(element: T) {
        mutex.withLock(lockOwner) {
            if (lifecycleService.isInForeground()) {
                // add throws when the queue is full; draining under the same lock once size
                // reaches bufferSize keeps room for the next add.
                queue.add(element)
                if (queue.size >= bufferSize)
                    // Mutex is not reentrant, so calling dispatchSuspend here would suspend
                    // forever on the lock already held.
                    dispatchWithoutLock()
            } else
                dispatcher.handle(listOf(element))
        }
    }

    private suspend fun dispatchSuspend() {
        mutex.withLock(lockOwner) {
            dispatchWithoutLock()
        }
    }

    private suspend fun dispatchWithoutLock() {
        val bulk = arrayListOf<T>()
        queue.drainTo(bulk)

        if (bulk.isNotEmpty()) {
            dispatcher.handle(bulk)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPauseEvent() {
        dispatch()
    }

    companion object {
        private const val DEFAULT_TIME_TO_FLUSH_MILLIS = 10 * 1000L
        private const val DISPATCH_LOOP_DELAY_MILLIS = DEFAULT_TIME_TO_FLUSH_MILLIS
        private const val DEFAULT_BUFFER_SIZE = 32
    }
}
