/*
 * Forwards account-module log calls at six levels to the shared Log utility, passing each message
 * and optional throwable straight through.
 */
package com.drabeza.faster.sdk.account.logger

import com.drabeza.faster.sdk.util.Log

internal object FasterAccountLogger {

    private val moduleName = "FASTER ACCOUNT"

    /**
     * Only this level passes moduleName as a third argument; the other five call Log with message
     * and throwable alone.
     */
    fun error(message: String, throwable: Throwable? = null) =
        Log.error(message, throwable, moduleName)

    fun warn(message: String, throwable: Throwable? = null) =
        Log.warn(message, throwable)

    fun config(message: String, throwable: Throwable? = null) =
        Log.config(message, throwable)

    fun info(message: String, throwable: Throwable? = null) =
        Log.info(message, throwable)

    fun trace(message: String, throwable: Throwable? = null) =
        Log.trace(message, throwable)

    fun debug(message: String, throwable: Throwable? = null) =
        Log.debug(message, throwable)
}
