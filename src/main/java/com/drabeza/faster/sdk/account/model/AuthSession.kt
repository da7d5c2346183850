/*
 * Groups one session's user, session and identity values with identity type and auth token.
 */
package com.drabeza.faster.sdk.account.model

import com.drabeza.faster.sdk.account.identity.IdentityType

data class AuthSession(
    val userId: String,
    val sessionId: String,
    val identity: String,
    val type: IdentityType,
    val authToken: String
)
