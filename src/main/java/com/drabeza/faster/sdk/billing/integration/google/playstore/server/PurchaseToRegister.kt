package com.drabeza.faster.sdk.billing.integration.google.playstore.server

import com.android.billingclient.api.Purchase

/**
 * A Play purchase to register, with the price of its in-app product (subscriptions go without).
 */
data class PurchaseToRegister(
    val playStorePurchase: Purchase,
    val skuIsoCurrencyCode: String? = null,
    val skuPriceMicros: Long? = null,
)
