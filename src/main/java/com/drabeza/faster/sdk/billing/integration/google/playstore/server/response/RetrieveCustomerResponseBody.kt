/*
 * Wraps a single required Customer object as a response body.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.response

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RetrieveCustomerResponseBody(
    val customer: Customer,
)
