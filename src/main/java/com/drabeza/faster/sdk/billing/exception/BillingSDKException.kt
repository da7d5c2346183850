/*
 * Base exception for billing SDK errors, carrying a message and an optional cause.
 */
package com.drabeza.faster.sdk.billing.exception

open class BillingSDKException(message: String?, exception: Throwable? = null) : Exception(message, exception)
