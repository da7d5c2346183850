package com.drabeza.faster.sdk.billing.integration.google.playstore.server.request

import com.drabeza.faster.sdk.services.http.v2.HttpMethod

/**
 * HTTP methods of the billing server's Google Play endpoints.
 */
object FasterBillingGooglePlayStoreServerAPI {
    val REGISTER_PURCHASE_METHOD = HttpMethod.POST
    val REGISTER_ACQUISITIONS_METHOD = HttpMethod.POST
}
