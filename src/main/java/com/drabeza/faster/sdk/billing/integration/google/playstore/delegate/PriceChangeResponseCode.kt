/*
 * Translates integer response codes from the Play Billing library into a local enum that describes
 * subscription price change results. Each BillingResponseCode constant handled in from() maps to
 * the enum entry with the same name.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.delegate

import com.android.billingclient.api.BillingClient.BillingResponseCode

internal enum class PriceChangeResponseCode {
    OK,
    SKU_NOT_FOUND,
    SERVICE_TIMEOUT,
    FEATURE_NOT_SUPPORTED,
    SERVICE_DISCONNECTED,
    USER_CANCELED,
    SERVICE_UNAVAILABLE,
    BILLING_UNAVAILABLE,
    ITEM_UNAVAILABLE,
    DEVELOPER_ERROR,
    ERROR,
    ITEM_ALREADY_OWNED,
    ITEM_NOT_OWNED;

    companion object {
        /**
         * Each branch compares against a distinct library constant, so the order of the branches
         * does not matter. Any integer not listed throws IllegalArgumentException instead of
         * mapping to ERROR, so callers must be ready for the exception.
         */
        fun from(responseCode: Int): PriceChangeResponseCode {
            return when (responseCode) {
                BillingResponseCode.SERVICE_TIMEOUT -> SERVICE_TIMEOUT
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> FEATURE_NOT_SUPPORTED
                BillingResponseCode.SERVICE_DISCONNECTED -> SERVICE_DISCONNECTED
                BillingResponseCode.OK -> OK
                BillingResponseCode.USER_CANCELED -> USER_CANCELED
                BillingResponseCode.SERVICE_UNAVAILABLE -> SERVICE_UNAVAILABLE
                BillingResponseCode.BILLING_UNAVAILABLE -> BILLING_UNAVAILABLE
                BillingResponseCode.ITEM_UNAVAILABLE -> ITEM_UNAVAILABLE
                BillingResponseCode.DEVELOPER_ERROR -> DEVELOPER_ERROR
                BillingResponseCode.ERROR -> ERROR
                BillingResponseCode.ITEM_ALREADY_OWNED -> ITEM_ALREADY_OWNED
                BillingResponseCode.ITEM_NOT_OWNED -> ITEM_NOT_OWNED
                else -> throw IllegalArgumentException("Unexpected response code $responseCode")
            }
        }
    }
}
