/*
 * Gates all SDK log output under one tag. A volatile minimum level, WARNING unless changed, is
 * compared by numeric severity with each message's level, and only messages at or above it reach
 * android.util.Log at the matching priority. logUnconditional bypasses the gate entirely, and
 * debugLog defers building its message until DEBUG is known to pass.
 */
package adsmanager.core.utils

import adsmanager.core.api.LogLevel

import android.util.Log

/**
 * Internal logging utility for WildAds SDK.
 * Logs are only emitted if the configured [logLevel] allows it.
 */
internal object WildLogger {

    private const val TAG = "WildAdsSDK"

    /**
     * The minimum log level to emit. Defaults to [LogLevel.WARNING].
     */
    @Volatile
    var logLevel: LogLevel = LogLevel.WARNING

    /**
     * Checks if the given level would be logged given current configuration.
     */
    fun isLoggable(level: LogLevel): Boolean {
        // Severity runs from VERBOSE 0 to ERROR 4; with the default WARNING (3), INFO (2) is
        // dropped while WARNING and ERROR pass.
        return level.severity >= logLevel.severity
    }

    /**
     * Logs a message unconditionally at info level.
     */
    fun logUnconditional(message: String) {
        Log.i(TAG, message)
    }

    /**
     * Logs a message at the specified level.
     */
    fun log(message: String, level: LogLevel) {
        if (!isLoggable(level)) return

        when (level) {
            LogLevel.VERBOSE -> Log.v(TAG, message)
            LogLevel.DEBUG -> Log.d(TAG, message)
            LogLevel.INFO -> Log.i(TAG, message)
            LogLevel.WARNING -> Log.w(TAG, message)
            LogLevel.ERROR -> Log.e(TAG, message)
        }
    }

    /**
     * Logs a message with throwable at the specified level.
     */
    fun log(message: String, level: LogLevel, throwable: Throwable) {
        if (!isLoggable(level)) return

        when (level) {
            LogLevel.VERBOSE -> Log.v(TAG, message, throwable)
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.WARNING -> Log.w(TAG, message, throwable)
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
        }
    }

    /**
     * Logs a debug message lazily - the lambda is only evaluated if DEBUG level is loggable.
     * Use this for expensive string construction that should be skipped when DEBUG is not loggable.
     */
    inline fun debugLog(message: () -> String) {
        // Being inline, the lambda body is placed at the call site and runs only after this check
        // passes, so a suppressed message is never built.
        if (isLoggable(LogLevel.DEBUG)) {
            log(message(), LogLevel.DEBUG)
        }
    }

    /**
     * Severity order for comparison.
     */
    private val LogLevel.severity: Int
        get() = when (this) {
            // This when has no else branch, so a new LogLevel value fails to compile until it is
            // given a severity here.
            LogLevel.VERBOSE -> 0
            LogLevel.DEBUG -> 1
            LogLevel.INFO -> 2
            LogLevel.WARNING -> 3
            LogLevel.ERROR -> 4
        }
}
