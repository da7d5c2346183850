/*
 * Holds one purchased SKU and its token; the currency code and the price in micros are optional
 * and default to null.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.request

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SkuAcquisition(
    val skuId: String,
    val purchaseToken: String,
    val priceCurrencyCode: String? = null,
    val priceAmountMicros: Long? = null,
)
