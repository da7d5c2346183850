package com.drabeza.faster.sdk.billing.exception

/**
 * The billing server refused to register a purchase for this user (HTTP 401).
 */
class BillingSDKUnauthorizedPurchaseException(message: String?) : BillingSDKException(message)
