/*
 * Runs work later: post runs it soon, schedule after a delay and returns a handle that cancels it.
 * MainThreadDelayedRunner runs everything on the main looper.
 */
package adsmanager.core.internal

import android.os.Handler
import android.os.Looper

fun interface DelayedHandle {
    fun cancel()
}

interface DelayedRunner {
    fun post(fn: () -> Unit)
    fun schedule(delayMs: Long, fn: () -> Unit): DelayedHandle
}

object MainThreadDelayedRunner : DelayedRunner {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun post(fn: () -> Unit) {
        handler.post(fn)
    }

    override fun schedule(delayMs: Long, fn: () -> Unit): DelayedHandle {
        val runnable = Runnable(fn)
        handler.postDelayed(runnable, delayMs)
        return DelayedHandle { handler.removeCallbacks(runnable) }
    }
}
