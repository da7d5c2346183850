/*
 * Turns the result of a Play Store billing connection attempt into an outcome chosen by response
 * code. Only OK and BILLING_UNAVAILABLE notify the client's delegate; every other code is only
 * logged.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.drabeza.faster.sdk.billing.integration.google.playstore.logger.FasterBillingGooglePlayStoreLogger

internal class BillingSetupFinishedAction(
    private val billingResult: BillingResult,
    private val client: PlayStoreClient,
) {

    /**
     * Declared suspend, so callers must run it from a coroutine.
     */
    suspend fun execute() {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // On success the client's retry counter is reset before the delegate is told that
                // setup finished.
                client.retryCounter.reset()
                client.delegate.onSuccessfulBillingSetup()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                FasterBillingGooglePlayStoreLogger.warn("Play Store billing is not available on this device")
                client.delegate.onBillingUnavailable()
            }
            // A developer error is logged at debug level only, with no delegate callback, so
            // callers get no setup notice for it.
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                FasterBillingGooglePlayStoreLogger.debug("There was a developer error: $responseCode")
                FasterBillingGooglePlayStoreLogger.debug(debugMessage)
            }
            else -> {
                FasterBillingGooglePlayStoreLogger.warn("There was an error trying to connect to Play Store: $responseCode")
                FasterBillingGooglePlayStoreLogger.warn(debugMessage)
            }
        }
    }
}
