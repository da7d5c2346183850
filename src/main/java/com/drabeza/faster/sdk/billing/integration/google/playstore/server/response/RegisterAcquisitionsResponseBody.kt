package com.drabeza.faster.sdk.billing.integration.google.playstore.server.response

/**
 * The acquisitions the server registered; a purchase token missing here was not registered.
 */
data class RegisterAcquisitionsResponseBody(
    val acquisitions: List<RegisteredAcquisition>,
)
