package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client

import kotlin.math.pow

/**
 * maxRetry bounds the reconnection attempts; the default lets the delay reach its cap once.
 */
data class RetryPolicy(val baseDelayMillis: Long, val maxDelayMillis: Long, val taskDelay: Long, val maxRetry: Int = 8) {

    /**
     * Doubles per attempt up to the cap: attempt 3 gives 500 * 8 = 4000 ms, and attempt 7 and
     * later give 64000 ms.
     */
    fun retryDelayMillis(attempt: Int): Long = (baseDelayMillis * 2.0.pow(attempt)).toLong()
        .coerceAtMost(maxDelayMillis)

    companion object {
        fun defaultPolicy() = RetryPolicy(
            baseDelayMillis = 500L,
            maxDelayMillis = 64_000L,
            taskDelay = 2_000L
        )
    }
}
