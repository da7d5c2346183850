/*
 * Routes SDK log calls. Messages below the configured level are dropped, and the rest go to
 * Android logcat under one tag. Error text also goes to the FASTER error logger, or is cached
 * until a logger is added.
 */
@file:JvmName("LogKt")

package com.drabeza.faster.sdk.util

import com.drabeza.faster.sdk.logger.FasterLoggerConfiguration
import java.util.logging.Level

internal const val LOGTAG = "FASTER_SDK"

internal fun logFasterErrorLogOrCacheError(completedMessageWithException: String) {
    if (FasterLoggerConfiguration.fasterErrorLogger == null) {
        // Each error logged while no logger is set is appended, and the callback is reassigned, so
        // the cache grows until sendCachedLogs drains it.
        Log.cacheLogError += completedMessageWithException
        // Flush the cached messages once an error logger is available
        FasterLoggerConfiguration.onErrorLoggerAdded = { sendCachedLogs() }
    } else {
        FasterLoggerConfiguration.fasterErrorLogger?.log(
            LOGTAG,
            completedMessageWithException
        )
    }
}

internal fun sendCachedLogs() {
    for (log in Log.cacheLogError) {
        FasterLoggerConfiguration.fasterErrorLogger?.log(LOGTAG, log)
    }
    Log.cacheLogError.clear()
}

@Suppress("NOTHING_TO_INLINE")
internal fun log(level: Level, message: String, throwable: Throwable? = null) {
    // Levels are compared by number: with INFO (800) configured, debug's FINEST (300) is dropped
    // while WARNING (900) passes.
    if (level.intValue() < Log.configuration.level.intValue()) {
        return
    }

    when (level) {
        Level.SEVERE -> android.util.Log.e(LOGTAG, message, throwable)
        Level.WARNING -> android.util.Log.w(LOGTAG, message, throwable)
        Level.CONFIG, Level.INFO -> android.util.Log.i(LOGTAG, message, throwable)
        Level.FINE, Level.FINER, Level.FINEST -> android.util.Log.d(LOGTAG, message, throwable)
        Level.ALL -> android.util.Log.v(LOGTAG, message, throwable)
    }
}
