package com.drabeza.faster.sdk.billing.integration.google.playstore.model.purchase

import com.android.billingclient.api.Purchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase.CachedPurchase

/**
 * A Play Store purchase as the SDK gives it to the app: its first product is the sku.
 */
data class PlayStorePurchase(
    val sku: String,
    val purchaseToken: String,
    val orderId: String?,
    val purchaseState: PlayStorePurchaseState,
    val acknowledged: Boolean,
) {
    companion object {
        fun newInstance(purchase: Purchase) = PlayStorePurchase(
            sku = purchase.products.firstOrNull().orEmpty(),
            purchaseToken = purchase.purchaseToken,
            orderId = purchase.orderId,
            purchaseState = PlayStorePurchaseState.from(purchase.purchaseState),
            acknowledged = purchase.isAcknowledged,
        )

        /**
         * The cached row knows whether the purchase was consumed or acknowledged since it was
         * stored.
         */
        fun newInstance(cachedPurchase: CachedPurchase) =
            newInstance(cachedPurchase.toPlayStoreBillingPurchase()).copy(acknowledged = cachedPurchase.acknowledged)
    }
}
