/*
 * Adapts the Play Billing callback interface to a suspend function: each SKU details response is
 * handed to the listener inside a coroutine started on the supplied context.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.delegates

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.drabeza.faster.sdk.billing.integration.google.playstore.utils.launchCoroutine
import kotlin.coroutines.CoroutineContext

internal class CoroutineSkuDetailsResponseDelegate(
    private val context: CoroutineContext,
    private val listener: suspend (BillingResult, List<SkuDetails>?) -> Unit
) : SkuDetailsResponseListener {

    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: List<SkuDetails>?
    ) {
        // The billing result and the possibly null list reach the listener unchanged.
        launchCoroutine(context) { listener(billingResult, skuDetailsList) }
    }
}
