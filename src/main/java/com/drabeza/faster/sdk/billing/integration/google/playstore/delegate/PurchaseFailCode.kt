package com.drabeza.faster.sdk.billing.integration.google.playstore.delegate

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
                -3 -> SERVICE_TIMEOUT
                -2 -> FEATURE_NOT_SUPPORTED
                -1 -> SERVICE_DISCONNECTED
                1 -> USER_CANCELED
                2 -> SERVICE_UNAVAILABLE
                3 -> BILLING_UNAVAILABLE
                4 -> ITEM_UNAVAILABLE
                5 -> DEVELOPER_ERROR
                7 -> ITEM_ALREADY_OWNED
                8 -> ITEM_NOT_OWNED
                12 -> NETWORK_ERROR
                else -> ERROR
            }
        }
    }
}
