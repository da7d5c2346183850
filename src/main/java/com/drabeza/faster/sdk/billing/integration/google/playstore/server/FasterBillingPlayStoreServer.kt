/*
 * Maps the server's Google Play SKU type onto the SDK's SkuType, each entry to its same-named
 * counterpart.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server

import com.drabeza.faster.sdk.billing.integration.google.playstore.model.sku.SkuType
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.response.GooglePlayExternalSkuType

internal fun GooglePlayExternalSkuType.toSkuType(): SkuType {
    // This `when` has no else branch, so adding a GooglePlayExternalSkuType entry breaks
    // compilation until it is mapped here.
    return when (this) {
        GooglePlayExternalSkuType.IN_APP_CONSUMABLE -> SkuType.IN_APP_CONSUMABLE
        GooglePlayExternalSkuType.IN_APP_NON_CONSUMABLE -> SkuType.IN_APP_NON_CONSUMABLE
        GooglePlayExternalSkuType.SUBSCRIPTION -> SkuType.SUBSCRIPTION
    }
}
