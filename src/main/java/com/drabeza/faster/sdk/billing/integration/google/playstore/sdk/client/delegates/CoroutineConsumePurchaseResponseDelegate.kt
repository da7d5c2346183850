package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.delegates

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.utils.launchCoroutine
import kotlin.coroutines.CoroutineContext

/**
 * Adapts the billing client's consume callback to the suspend listener, run in context with the
 * purchase that was consumed.
 */
internal class CoroutineConsumePurchaseResponseDelegate(
    private val context: CoroutineContext,
    private val purchase: Purchase,
    private val listener: suspend (BillingResult, Purchase) -> Unit
) : ConsumeResponseListener {

    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        launchCoroutine(context) { listener(billingResult, purchase) }
    }
}
