/*
 * Abstracts delayed task execution so callers get back a handle for cancelling the pending work.
 */
package com.beltatia.platform.core.playerconsent.advertising

interface AdvertisingConsentScheduler {
    fun schedule(
        delayMs: Long,
        task: () -> Unit,
    ): Cancellable

    fun interface Cancellable {
        fun cancel()
    }
}
