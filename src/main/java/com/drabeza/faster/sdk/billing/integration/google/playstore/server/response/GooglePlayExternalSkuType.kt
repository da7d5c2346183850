/*
 * Product kinds the billing server reports for a Google Play sku.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.response

enum class GooglePlayExternalSkuType {
    IN_APP_CONSUMABLE,
    IN_APP_NON_CONSUMABLE,
    SUBSCRIPTION,
}
