package com.drabeza.faster.sdk.billing.integration.google.playstore.server

import com.android.billingclient.api.Purchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.sku.SkuType
import com.drabeza.faster.sdk.billing.model.Environment
import java.util.UUID

/**
 * A Play purchase the billing server registered: its type decides consume or acknowledge, and
 * productId, environment and id are its key on the server.
 */
data class RegisteredPurchase(
    val playStorePurchase: Purchase,
    val skuType: SkuType,
    val productId: String,
    val environment: Environment,
    val id: UUID,
)
