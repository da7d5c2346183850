package com.drabeza.faster.sdk.analytics.lifecycle

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabeza.faster.sdk.util.DispatcherProvider

/**
 * The app's foreground/background state, from the process lifecycle or the process's importance:
 * Android reports the importance as foreground already while the launcher activity is being
 * created, before the process lifecycle is started.
 */
class LifecycleService internal constructor() {
    private val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle

    fun isInForeground(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
        RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }.importance <=
        RunningAppProcessInfo.IMPORTANCE_FOREGROUND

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
