/*
 * Asks Play for product details of one type and hands the result, converted by
 * QueryProductDetailsResponse.from, to the caller's suspend delegate. In-app and subscription
 * lookups differ only in the product type passed.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.service

import com.android.billingclient.api.BillingClient
import com.drabeza.faster.sdk.billing.integration.google.playstore.QueryProductDetailsResponse
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.PlayStoreClient

internal class SkuService(private val client: PlayStoreClient) {

    suspend fun fetchInAppSkus(skus: List<String>, delegate: suspend (QueryProductDetailsResponse) -> Unit) =
        fetch(BillingClient.ProductType.INAPP, skus, delegate)

    suspend fun fetchSubscriptionSkus(skus: List<String>, delegate: suspend (QueryProductDetailsResponse) -> Unit) =
        fetch(BillingClient.ProductType.SUBS, skus, delegate)

    private suspend fun fetch(
        type: String,
        skus: List<String>,
        delegate: suspend (QueryProductDetailsResponse) -> Unit
    ) {
        // Unlike BuyService, the returned list is passed on unfiltered, and a failed query still
        // reaches the delegate, carried inside the converted response.
        client.queryProductDetails(type, skus) { billingResult, productDetails ->
            delegate(QueryProductDetailsResponse.from(billingResult, productDetails))
        }
    }
}
