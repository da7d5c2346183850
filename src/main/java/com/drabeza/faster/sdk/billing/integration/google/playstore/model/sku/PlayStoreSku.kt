/*
 * Builds the SDK's product model from either the newer ProductDetails or the older SkuDetails. The
 * two factories fill the same seven fields, but only the ProductDetails path has to choose where
 * the price comes from.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.model.sku

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

/**
 * A product of the store with its price: the one-time offer of an in-app product, or the first
 * pricing phase of a subscription's first offer.
 */
data class PlayStoreSku(
    val sku: String,
    val type: String,
    val title: String,
    val description: String,
    val price: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
) {
    companion object {
        fun newInstance(productDetails: ProductDetails): PlayStoreSku {
            // Set only for in-app products. When present, all three price fields are taken from
            // it, and the subscription phase below is ignored even if it exists.
            val oneTime = productDetails.oneTimePurchaseOfferDetails
            // Only the first offer and its first pricing phase are read. BuyService also launches
            // the flow with the first offer's token, so the price shown matches the offer bought.
            val phase = productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
            // If neither source exists, price and currency become empty strings and micros becomes
            // 0, so callers see an empty price rather than null.
            return PlayStoreSku(
                sku = productDetails.productId,
                type = productDetails.productType,
                title = productDetails.title,
                description = productDetails.description,
                price = oneTime?.formattedPrice ?: phase?.formattedPrice.orEmpty(),
                priceAmountMicros = oneTime?.priceAmountMicros ?: phase?.priceAmountMicros ?: 0,
                priceCurrencyCode = oneTime?.priceCurrencyCode ?: phase?.priceCurrencyCode.orEmpty(),
            )
        }

        /**
         * SkuDetails exposes the price fields directly, so they are copied with no fallback.
         */
        fun newInstance(skuDetails: SkuDetails) = PlayStoreSku(
            sku = skuDetails.sku,
            type = skuDetails.type,
            title = skuDetails.title,
            description = skuDetails.description,
            price = skuDetails.price,
            priceAmountMicros = skuDetails.priceAmountMicros,
            priceCurrencyCode = skuDetails.priceCurrencyCode,
        )
    }
}
