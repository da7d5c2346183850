package com.drabeza.faster.sdk.billing.integration.google.playstore.logger

import com.drabeza.faster.sdk.util.Log

/**
 * Single logging entry point for the Play Store billing module; each level forwards to Log.
 */
internal object FasterBillingGooglePlayStoreLogger {

    private val moduleName = "FASTER BILLING GOOGLE PLAY STORE"

    fun error(message: String, throwable: Throwable? = null) =
        Log.error(message, throwable, moduleName)

    fun warn(message: String, throwable: Throwable? = null) =
        Log.warn(message, throwable)

    fun info(message: String, throwable: Throwable? = null) =
        Log.info(message, throwable)

    fun debug(message: String, throwable: Throwable? = null) =
        Log.debug(message, throwable)
}
