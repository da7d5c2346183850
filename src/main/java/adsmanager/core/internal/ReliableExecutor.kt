/*
 * Runs a suspending operation, retrying it with a growing delay while the retry condition accepts
 * the error, up to three attempts; the last error is rethrown.
 */
package adsmanager.core.internal

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

object ReliableExecutor {
    private const val MAX_ATTEMPTS = 3
    private const val INITIAL_DELAY_MS = 1_000L

    suspend fun <T> execute(
        operationName: String,
        retryCondition: (Throwable, Int) -> Boolean = { _, _ -> true },
        block: suspend () -> T,
    ): T {
        var attempt = 1
        var delayMs = INITIAL_DELAY_MS
        while (true) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (attempt >= MAX_ATTEMPTS || !retryCondition(e, attempt)) throw e
                WildLogger.log("[Retry] $operationName failed attempt=$attempt reason=${e.message}", LogLevel.WARNING)
                delay(delayMs)
                delayMs *= 2
                attempt++
            }
        }
    }
}
