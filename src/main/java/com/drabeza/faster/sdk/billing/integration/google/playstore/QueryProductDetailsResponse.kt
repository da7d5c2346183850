/*
 * Turns a Billing Library product-details query result into the SDK's own response value. It
 * carries the translated response code, the debug message and each product wrapped as a
 * PlayStoreSku.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.ResponseCode
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.sku.PlayStoreSku

data class QueryProductDetailsResponse(
    val responseCode: ResponseCode,
    val debugMessage: String,
    val skus: List<PlayStoreSku>
) {
    companion object {
        fun from(
            billingResult: BillingResult,
            productDetails: List<ProductDetails>?
        ): QueryProductDetailsResponse {
            return QueryProductDetailsResponse(
                ResponseCode.from(billingResult.responseCode),
                billingResult.debugMessage,
                productDetails?.map {
                    PlayStoreSku.newInstance(it)
                } ?: emptyList()
            )
        }
    }
}
