package com.drabeza.playkids.pkxd.plugins

import android.util.Log
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

/**
 * The Crashlytics is a lightweight, realtime crash reporter that helps you track, prioritize,
 * and fix stability issues.
 */
internal object CrashlyticsPlugin : UnityPlugin() {

    /**
     * Record a message to Crashlytics
     * @param tag The log tag as an string
     * @param msg The actual log as an string
     */
    fun log(tag: String, msg: String) {
        // Calls are dropped until Fabric is initialized and a Crashlytics instance exists, so
        // messages sent before startup reach neither Crashlytics nor logcat.
        if (Fabric.isInitialized() && Crashlytics.getInstance() != null) {
            Crashlytics.log(Log.INFO, tag, msg)
            Log.d("Crashlytics", "Log: $tag-$msg")
        }
    }

    /**
     * Crashlytics can also log Exceptions as non-fatal. This is most commonly used in a try/catch
     * block to report to Crashlytics.
     * @param title Used as method and file name of the reported stack frame
     * @param msg Used as declaring class of the reported stack frame
     * @param stack The stack trace report to persist at crashlytics console
     */
    fun logException(title: String, msg: String, stack: String) {
        if (Fabric.isInitialized() && Crashlytics.getInstance() != null) {
            val exception = Throwable(stack).apply {
                this.stackTrace = arrayOf(
                    StackTraceElement(msg, title, title, 0)
                )
            }
            Crashlytics.logException(exception)
            Log.d("Crashlytics", "LogException: $stack")
        }
    }

    /**
     * Sets the user identifier reported to Crashlytics
     * @param id As an string the User Id to be identified on Crashlytics console
     */
    fun setUserId(id: String) {
        if (Fabric.isInitialized() && Crashlytics.getInstance() != null) {
            Crashlytics.setUserIdentifier(id)
        }
    }

    /**
     * Crashlytics allows you to pass in custom values, known as keys. These key-value pairs show
     * up in the session view of Crashlytics, so you can understand the state of your
     * app leading up to a crash.
     * @param key The Key to be used to keep your report as an string
     * @param value The value to be saved at the crashlytics console as an string
     */
    fun setString(key: String, value: String) {
        if (Fabric.isInitialized() && Crashlytics.getInstance() != null) {
            Crashlytics.setString(key, value)
            Log.d("Crashlytics", "SetString: $key-$value")
        }
    }
}
