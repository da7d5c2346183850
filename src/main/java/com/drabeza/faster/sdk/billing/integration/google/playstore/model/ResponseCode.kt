/*
 * Gives the Play Billing library's integer response codes a name the SDK can switch over. The when
 * in from() has one branch for each library constant the enum names, except ERROR, so the
 * library's own ERROR code and any unlisted integer end up in the same bucket.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.model

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * Play Billing response code by name. Convert through from(): codes the library may add later map
 * to ERROR.
 */
enum class ResponseCode {
    OK,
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
        /**
         * Traced: from(BillingResponseCode.ITEM_ALREADY_OWNED) returns ITEM_ALREADY_OWNED, while
         * from(BillingResponseCode.ERROR) has no branch and reaches else. Adding an enum constant
         * without adding a branch here leaves it unreachable from integer codes.
         */
        fun from(responseCode: Int): ResponseCode {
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
                BillingResponseCode.ITEM_ALREADY_OWNED -> ITEM_ALREADY_OWNED
                BillingResponseCode.ITEM_NOT_OWNED -> ITEM_NOT_OWNED
                BillingResponseCode.NETWORK_ERROR -> NETWORK_ERROR
                else -> ERROR
            }
        }
    }
}
