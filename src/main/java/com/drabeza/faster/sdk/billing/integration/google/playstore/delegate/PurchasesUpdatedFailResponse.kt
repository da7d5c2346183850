package com.drabeza.faster.sdk.billing.integration.google.playstore.delegate

/**
 * A failed purchases update from Play: its response code.
 */
data class PurchasesUpdatedFailResponse(
    val responseCode: Int,
)
