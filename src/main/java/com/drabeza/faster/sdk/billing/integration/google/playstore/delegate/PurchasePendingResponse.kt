/*
 * An unfinished purchase, with the reason it is pending and the Play purchase it concerns.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.delegate

import com.drabeza.faster.sdk.billing.integration.google.playstore.model.purchase.PlayStorePurchase

data class PurchasePendingResponse(
    val reason: PurchasePendingReason,
    val playStorePurchase: PlayStorePurchase,
)
