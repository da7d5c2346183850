package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client

import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts reconnection attempts; reset when a connection succeeds.
 */
internal class RetryCounter {
    private val count = AtomicInteger()

    fun getAndIncrement(): Int = count.getAndIncrement()

    fun reset() = count.set(0)
}
