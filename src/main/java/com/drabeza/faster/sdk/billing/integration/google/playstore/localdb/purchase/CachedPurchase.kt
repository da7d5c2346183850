/*
 * The row for one registered purchase, keyed by the Play purchase token. It is built from a
 * purchase the server has registered and is turned back into a Play Purchase when needed.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.android.billingclient.api.Purchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.sku.SkuType
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.RegisteredPurchase
import com.drabeza.faster.sdk.billing.model.Environment
import java.util.UUID

/**
 * A purchase registered on the billing server: the Play purchase (its JSON and signature), its
 * type, whether it was consumed or acknowledged, and its key on the server.
 */
@Entity(tableName = "play_store_purchase")
data class CachedPurchase(
    @PrimaryKey @ColumnInfo(name = "purchase_token") val purchaseToken: String,
    @ColumnInfo(name = "sku_type") val skuType: SkuType,
    val signature: String,
    @ColumnInfo(name = "original_json") val originalJson: String,
    val acknowledged: Boolean,
    @ColumnInfo(name = "product_id") val productId: String,
    val environment: Environment,
    @ColumnInfo(name = "purchase_id") val id: UUID,
) {
    /**
     * Rebuilds the Play Billing purchase from the stored JSON and signature; the Purchase
     * constructor throws JSONException if the JSON cannot be parsed.
     */
    fun toPlayStoreBillingPurchase() = Purchase(originalJson, signature)

    companion object {
        // Copies the acknowledged flag as Play reported it at registration time. A later
        // acknowledgement is recorded through the DAO, and inserting the same token again replaces
        // the row.
        fun from(registeredPurchase: RegisteredPurchase) = CachedPurchase(
            purchaseToken = registeredPurchase.playStorePurchase.purchaseToken,
            skuType = registeredPurchase.skuType,
            signature = registeredPurchase.playStorePurchase.signature,
            originalJson = registeredPurchase.playStorePurchase.originalJson,
            acknowledged = registeredPurchase.playStorePurchase.isAcknowledged,
            productId = registeredPurchase.productId,
            environment = registeredPurchase.environment,
            id = registeredPurchase.id,
        )
    }
}
