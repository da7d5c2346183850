/*
 * Runs an initializer at most once per instance and gives every caller the same Deferred. That
 * Deferred completes with the result and the time taken, measured from the first start call.
 */
package adsmanager.core.mediation.appharbr

import adsmanager.core.internal.Clock

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Coalesces concurrent guard-init attempts process-wide: only the first [start] runs the
 * initializer, every caller gets the same outcome. Replacing [shared] gives a fresh coalescer.
 */
class AppHarbrProcessInit {
    data class Outcome(val result: AppHarbrInitResult, val durationMs: Long)

    private val started = AtomicBoolean(false)
    private val outcome = CompletableDeferred<Outcome>()

    fun start(clock: Clock, initialize: (onFinished: (AppHarbrInitResult) -> Unit) -> Unit): Deferred<Outcome> {
        /**
         * compareAndSet lets exactly one caller run the initializer. Later callers, even with a
         * different clock or initializer, only receive the pending outcome.
         */
        if (started.compareAndSet(false, true)) {
            val startedAtMs = clock.nowMs()
            // If onFinished is never called, the Deferred never completes. If it is called more
            // than once, complete keeps the first Outcome and ignores the rest.
            initialize { result ->
                outcome.complete(Outcome(result = result, durationMs = clock.nowMs() - startedAtMs))
            }
        }
        return outcome
    }

    companion object {
        /**
         * Volatile so that a replacement assigned through the internal setter is seen by other
         * threads.
         */
        @Volatile
        var shared: AppHarbrProcessInit = AppHarbrProcessInit()
            internal set
    }
}
