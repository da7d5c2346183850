package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.delegates

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.utils.launchCoroutine
import kotlin.coroutines.CoroutineContext

/**
 * Adapts the billing client's acknowledge callback to the suspend listener, run in context with the
 * purchase that was acknowledged.
 */
internal class CoroutineAcknowledgePurchaseResponseDelegate(
    private val context: CoroutineContext,
    private val purchase: Purchase,
    private val listener: suspend (BillingResult, Purchase) -> Unit
) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        launchCoroutine(context) { listener(billingResult, purchase) }
    }
}
