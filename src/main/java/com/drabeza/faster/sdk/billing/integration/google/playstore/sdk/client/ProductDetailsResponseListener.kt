/*
 * Wraps a suspending callback so it can be called like a function; invoke passes the billing
 * result and product details list straight to it.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails

internal class ProductDetailsResponseListener(
    private val delegate: suspend (BillingResult, MutableList<ProductDetails>) -> Unit
) {

    suspend operator fun invoke(result: BillingResult, list: MutableList<ProductDetails>) {
        delegate(result, list)
    }
}
