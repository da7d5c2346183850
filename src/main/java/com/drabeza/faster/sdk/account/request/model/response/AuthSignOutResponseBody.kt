package com.drabeza.faster.sdk.account.request.model.response

/**
 * The account server answers a sign-out with the auth session it closed.
 */
data class AuthSignOutResponseBody(
    val sessionId: String,
)
