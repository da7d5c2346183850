/*
 * Holds one acquisition as four required values: a UUID-keyed entity key, SKU id, SKU type and
 * purchase token.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.response

import com.drabeza.faster.sdk.billing.model.EntityKey
import com.squareup.moshi.JsonClass
import java.util.UUID

@JsonClass(generateAdapter = true)
data class RegisteredAcquisition(
    val key: EntityKey<UUID>,
    val skuId: String,
    val type: GooglePlayExternalSkuType,
    val purchaseToken: String,
)
