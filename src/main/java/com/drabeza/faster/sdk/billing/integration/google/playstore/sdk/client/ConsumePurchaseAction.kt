/*
 * Consumes one Play Store purchase. execute builds consume parameters from the purchase token,
 * starts consumeAsync and returns at once. The result comes back through the response delegate.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client

import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.logger.FasterBillingGooglePlayStoreLogger
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.delegates.CoroutineConsumePurchaseResponseDelegate

internal class ConsumePurchaseAction(
    private val client: PlayStoreClient,
    private val purchase: Purchase,
) {

    fun execute() {
        val params = ConsumeParams
            .newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Built with the client's coroutine context and the purchase. Its callback reports the
        // billing result to the client's delegate along with this action's purchase.
        val responseDelegate = CoroutineConsumePurchaseResponseDelegate(
            client.coroutineContext,
            purchase
        ) { billingResult, _ ->
            FasterBillingGooglePlayStoreLogger.info("[DEBUG] Finished Consumed purchases")
            client.delegate.onConsumeResponse(billingResult, purchase)
        }

        client.billingClient
            .consumeAsync(params, responseDelegate)
    }
}
