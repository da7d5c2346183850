package com.drabeza.faster.sdk.billing.integration.google.playstore.delegate

import com.drabeza.faster.sdk.billing.integration.google.playstore.model.purchase.PlayStorePurchase

/**
 * Receives the outcome of a purchase: registered and consumed or acknowledged, failed, or pending.
 */
interface PurchaseResponseDelegate {
    fun onPurchaseSuccess(purchase: PlayStorePurchase)
    fun onPurchaseFail(response: PurchaseFailResponse)
    fun onPurchasePending(response: PurchasePendingResponse)
}
