package com.drabeza.faster.sdk.util

import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level

object Log {

    val configuration = LogConfiguration()
    /**
     * Holds error messages until an error logger is set. A copy-on-write list lets sendCachedLogs
     * iterate while error() keeps appending.
     */
    internal val cacheLogError = CopyOnWriteArrayList<String>()

    /**
     * Log error for FASTER SDK. The message is sent to the FASTER error logger when one is
     * set, otherwise it is cached until a logger is added.
     *
     * @param message Message to be logged
     * @param throwable Exception thrown
     * @param moduleName Name of the module, prefixed to the message when set
     *
     */
    @Suppress("NOTHING_TO_INLINE")
    fun error(message: String, throwable: Throwable? = null, moduleName: String? = null) {
        var completedMessage = message
        if (moduleName != null) {
            completedMessage = "[$moduleName] $message"
        }
        // Only the error-logger copy has the throwable text in it, e.g. "[auth] failed -
        // exception: java.io.IOException: x". The platform log gets the throwable as its own
        // argument.
        val completedMessageWithException = if (throwable == null) {
            completedMessage
        } else {
            "$completedMessage - exception: $throwable"
        }
        // This runs before the level check in log(), so errors reach the error logger even when
        // the configured level is above SEVERE.
        logFasterErrorLogOrCacheError(completedMessageWithException)
        log(Level.SEVERE, completedMessage, throwable)
    }

    @Suppress("NOTHING_TO_INLINE")
    fun warn(message: String, throwable: Throwable? = null) {
        log(Level.WARNING, message, throwable)
    }

    @Suppress("NOTHING_TO_INLINE")
    fun config(message: String, throwable: Throwable? = null) {
        log(Level.CONFIG, message, throwable)
    }

    @Suppress("NOTHING_TO_INLINE")
    fun info(message: String, throwable: Throwable? = null) {
        log(Level.INFO, message, throwable)
    }

    @Suppress("NOTHING_TO_INLINE")
    fun trace(message: String, throwable: Throwable? = null) {
        log(Level.FINER, message, throwable)
    }

    @Suppress("NOTHING_TO_INLINE")
    fun debug(message: String, throwable: Throwable? = null) {
        log(Level.FINEST, message, throwable)
    }

}
