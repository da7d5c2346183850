package com.drabeza.playkids.pkcore.billing.faster.data

/**
 * A purchase as the game receives it.
 */
data class FasterPluginPurchase(
    val sku: String,
    val purchaseToken: String,
    val orderId: String?,
    val purchaseState: String,
    val acknowledged: Boolean,
)
