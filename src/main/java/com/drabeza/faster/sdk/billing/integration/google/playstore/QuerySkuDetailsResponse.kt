/*
 * Turns a Play Billing query result into one immutable response: the raw response code goes
 * through ResponseCode.from, the debug message is copied, and each SkuDetails is wrapped as a
 * PlayStoreSku.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.ResponseCode
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.sku.PlayStoreSku

data class QuerySkuDetailsResponse(
    val responseCode: ResponseCode,
    val debugMessage: String,
    val skus: List<PlayStoreSku>
) {
    companion object {

        fun from(
            billingResult: BillingResult,
            skuDetails: List<SkuDetails>?
        ): QuerySkuDetailsResponse {
            return QuerySkuDetailsResponse(
                responseCode = ResponseCode.from(billingResult.responseCode),
                debugMessage = billingResult.debugMessage,
                skus = skuDetails?.map { PlayStoreSku.newInstance(it) } ?: emptyList()
            )
        }
    }
}
