package com.drabeza.faster.sdk.logger

/**
 * Receives the SDK's error messages once the app sets [fasterErrorLogger]; errors logged before
 * that are cached and flushed through [onErrorLoggerAdded].
 */
object FasterLoggerConfiguration {
    var onErrorLoggerAdded: (() -> Unit)? = null

    var fasterErrorLogger: FasterErrorLogger? = null
        set(value) {
            field = value
            if (value != null) onErrorLoggerAdded?.invoke()
        }

    fun interface FasterErrorLogger {
        fun log(tag: String, message: String)
    }
}
