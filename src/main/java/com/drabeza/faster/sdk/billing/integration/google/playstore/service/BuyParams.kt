package com.drabeza.faster.sdk.billing.integration.google.playstore.service

/**
 * What to buy: the product id in the Play Store.
 */
data class BuyParams(
    val sku: String,
)
