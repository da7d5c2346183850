/*
 * Maps the library's integer purchase state to an enum: PURCHASED and PENDING map to themselves,
 * and every other value, including the library's unspecified state, becomes UNSPECIFIED_STATE.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.model.purchase

import com.android.billingclient.api.Purchase

enum class PlayStorePurchaseState {
    UNSPECIFIED_STATE,
    PURCHASED,
    PENDING;

    companion object {
        fun from(purchaseState: Int): PlayStorePurchaseState = when (purchaseState) {
            Purchase.PurchaseState.PURCHASED -> PURCHASED
            Purchase.PurchaseState.PENDING -> PENDING
            else -> UNSPECIFIED_STATE
        }
    }
}
