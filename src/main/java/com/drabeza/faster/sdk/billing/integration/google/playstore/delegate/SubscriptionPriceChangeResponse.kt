/*
 * Holds a price change result code together with its debug message text.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.delegate

internal data class SubscriptionPriceChangeResponse(
    val code: PriceChangeResponseCode,
    val debugMessage: String
)
