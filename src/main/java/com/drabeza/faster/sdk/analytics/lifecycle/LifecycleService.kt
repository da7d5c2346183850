package com.drabeza.faster.sdk.analytics.lifecycle

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabeza.faster.sdk.util.DispatcherProvider

/**
 * The app's foreground/background state, from the process lifecycle.
 */
class LifecycleService internal constructor() {
    private val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle

    fun isInForeground(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun isInBackground(): Boolean = !isInForeground()

    /**
     * Observers are added on the main thread, as the lifecycle requires.
     */
    fun addObserver(observer: LifecycleObserver) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            lifecycle.addObserver(observer)
        } else {
            Handler(Looper.getMainLooper()).post { lifecycle.addObserver(observer) }
        }
    }

    companion object {
        private var instance: LifecycleService? = null

        @Synchronized
        fun getInstance(dispatcherProvider: DispatcherProvider): LifecycleService =
            instance ?: LifecycleService().also { instance = it }
    }
}
