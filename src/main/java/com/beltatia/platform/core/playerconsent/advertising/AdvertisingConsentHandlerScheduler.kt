/*
 * Runs delayed tasks through an Android Handler bound to the given looper, which is the main
 * looper by default, and hands back a handle that withdraws the pending task.
 */
package com.beltatia.platform.core.playerconsent.advertising

import android.os.Handler
import android.os.Looper

class AdvertisingConsentHandlerScheduler(
    looper: Looper = Looper.getMainLooper(),
) : AdvertisingConsentScheduler {
    private val handler = Handler(looper)

    override fun schedule(
        delayMs: Long,
        task: () -> Unit,
    ): AdvertisingConsentScheduler.Cancellable {
        // Each call wraps the task in its own Runnable, so cancel removes only this task and no
        // other scheduled work.
        val runnable = Runnable { task() }
        handler.postDelayed(runnable, delayMs)
        return object : AdvertisingConsentScheduler.Cancellable {
            override fun cancel() {
                // If the task has already run, removing it has no effect.
                handler.removeCallbacks(runnable)
            }
        }
    }
}
