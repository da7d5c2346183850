/*
 * The main thread as the kit uses it: whether the caller is on it, and posting work to it now or
 * after a delay. Android is the real main looper.
 */
package adsmanager.core.adqualitykit.monitors

import android.os.Handler
import android.os.Looper

interface MainThread {
    val isCurrent: Boolean

    fun post(block: () -> Unit)

    fun postDelayed(delayMs: Long, block: () -> Unit)

    object Android : MainThread {
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        override val isCurrent: Boolean get() = Looper.myLooper() == Looper.getMainLooper()

        override fun post(block: () -> Unit) {
            handler.post(block)
        }

        override fun postDelayed(delayMs: Long, block: () -> Unit) {
            handler.postDelayed(block, delayMs)
        }
    }
}
