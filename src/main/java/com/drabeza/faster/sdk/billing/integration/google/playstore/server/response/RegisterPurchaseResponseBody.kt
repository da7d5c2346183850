/*
 * The server's reply to registering one purchase: the sku and its kind, read by a Moshi generated
 * adapter.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.response

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterPurchaseResponseBody(
    val skuId: String,
    val type: GooglePlayExternalSkuType,
)
