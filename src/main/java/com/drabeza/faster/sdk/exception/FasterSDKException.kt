/*
 * Base exception of the SDK, open for subclasses, carrying a message and an optional cause.
 */
package com.drabeza.faster.sdk.exception

open class FasterSDKException(message: String, cause: Throwable? = null) : Exception(message, cause)
