/*
 * A failed purchase: its mapped code, its message and its product id.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.delegate

data class PurchaseFailResponse(
    val purchaseFailCode: PurchaseFailCode,
    val errorMessage: String,
    val productId: String,
)
