/*
 * Acknowledges one Play Store purchase. execute builds acknowledge parameters from the purchase
 * token, starts the acknowledge call and returns without waiting. The outcome arrives later
 * through the response delegate.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.logger.FasterBillingGooglePlayStoreLogger
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.delegates.CoroutineAcknowledgePurchaseResponseDelegate

internal class AcknowledgePurchaseAction(
    private val client: PlayStoreClient,
    private val purchase: Purchase,
) {

    fun execute() {
        FasterBillingGooglePlayStoreLogger.debug("About to acknowledge purchase with token ${purchase.purchaseToken}")

        val params = AcknowledgePurchaseParams
            .newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // The delegate gets the client's coroutine context and the purchase. Its callback passes
        // the billing result to the client's delegate together with the purchase captured by this
        // action.
        val responseDelegate = CoroutineAcknowledgePurchaseResponseDelegate(
            client.coroutineContext,
            purchase
        ) { billingResult, _ ->
            FasterBillingGooglePlayStoreLogger.info(" [DEBUG] Finished Ackowladge purchases")
            client.delegate.onAcknowledgePurchaseResponse(billingResult, purchase)
        }

        client.billingClient.acknowledgePurchase(params, responseDelegate)
    }
}
