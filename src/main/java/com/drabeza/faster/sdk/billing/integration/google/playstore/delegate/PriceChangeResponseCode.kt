package com.drabeza.faster.sdk.billing.integration.google.playstore.delegate

/**
 * Constant order differs from the numeric codes, so always convert through from(). For example,
 * code 1 is USER_CANCELED, but ordinal 1 is SKU_NOT_FOUND.
 */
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
         * Codes outside -3..8 throw IllegalArgumentException instead of mapping to ERROR.
         */
        fun from(responseCode: Int): PriceChangeResponseCode {
            return when (responseCode) {
                -3 -> SERVICE_TIMEOUT
                -2 -> FEATURE_NOT_SUPPORTED
                -1 -> SERVICE_DISCONNECTED
                0 -> OK
                1 -> USER_CANCELED
                2 -> SERVICE_UNAVAILABLE
                3 -> BILLING_UNAVAILABLE
                4 -> ITEM_UNAVAILABLE
                5 -> DEVELOPER_ERROR
                6 -> ERROR
                7 -> ITEM_ALREADY_OWNED
                8 -> ITEM_NOT_OWNED
                else -> throw IllegalArgumentException("Unexpected response code $responseCode")
            }
        }
    }
}
