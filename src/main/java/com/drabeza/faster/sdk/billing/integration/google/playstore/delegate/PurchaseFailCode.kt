package com.drabeza.faster.sdk.billing.integration.google.playstore.delegate

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * Why a purchase failed: a Play Billing response code by name, or SKU_NOT_FOUND when the store
 * does not know the product. Convert codes through from(); unknown codes map to ERROR.
 */
enum class PurchaseFailCode {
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
    ITEM_NOT_OWNED,
    NETWORK_ERROR;

    companion object {
        fun from(responseCode: Int): PurchaseFailCode {
            return when (responseCode) {
                BillingResponseCode.SERVICE_TIMEOUT -> SERVICE_TIMEOUT
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> FEATURE_NOT_SUPPORTED
                BillingResponseCode.SERVICE_DISCONNECTED -> SERVICE_DISCONNECTED
                BillingResponseCode.USER_CANCELED -> USER_CANCELED
                BillingResponseCode.SERVICE_UNAVAILABLE -> SERVICE_UNAVAILABLE
                BillingResponseCode.BILLING_UNAVAILABLE -> BILLING_UNAVAILABLE
                BillingResponseCode.ITEM_UNAVAILABLE -> ITEM_UNAVAILABLE
                BillingResponseCode.DEVELOPER_ERROR -> DEVELOPER_ERROR
                BillingResponseCode.ITEM_ALREADY_OWNED -> ITEM_ALREADY_OWNED
                BillingResponseCode.ITEM_NOT_OWNED -> ITEM_NOT_OWNED
                BillingResponseCode.NETWORK_ERROR -> NETWORK_ERROR
                else -> ERROR
            }
        }
    }
}
