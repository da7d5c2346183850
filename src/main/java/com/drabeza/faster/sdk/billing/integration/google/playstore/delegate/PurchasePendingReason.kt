package com.drabeza.faster.sdk.billing.integration.google.playstore.delegate

/**
 * Why a purchase is not finished yet: Play still waits for the payment, or the billing server
 * refused or failed to register it (it is registered again on the next restore).
 */
enum class PurchasePendingReason {
    EXPECTED_PENDING_PURCHASE,
    UNAUTHORIZED,
    INTERNAL_ERROR,
}
