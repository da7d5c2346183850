package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.extensions

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

fun Purchase.isPurchased(): Boolean = this.purchaseState == Purchase.PurchaseState.PURCHASED

/**
 * Takes the first product only; throws NoSuchElementException if the purchase lists none.
 */
val Purchase.productId: String get() = this.products.first()

fun BillingResult.isSuccessful() = this.responseCode == BillingClient.BillingResponseCode.OK

/**
 * Play Points offers are redeemed like promotion codes, and such purchases carry no order id.
 */
val Purchase.isPlayPointsOffer: Boolean get() = this.orderId == null
