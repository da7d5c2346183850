/*
 * Builds a subscription event from a required sku, and adds the billing platform dimension only
 * when a non-null value is given.
 */
package com.drabeza.faster.sdk.analytics.builders.event

class SubscriptionEventBuilder(
    sku: String,
    billingPlatform: String? = null
) : EventBuilder(type = TYPE, revision = REVISION) {

    private companion object {
        const val TYPE = "subscription"
        const val REVISION = 0
    }

    init {
        dimension(SKU, sku)
        dimension(BILLING_PLATFORM, billingPlatform)
    }
}
