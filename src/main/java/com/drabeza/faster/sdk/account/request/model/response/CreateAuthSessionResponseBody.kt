/*
 * The account server's answer to auth-session creation. AuthSessionService stores its authToken,
 * and toAuthSession copies all five fields unchanged into an AuthSession.
 */
package com.drabeza.faster.sdk.account.request.model.response

import com.drabeza.faster.sdk.account.identity.IdentityType
import com.drabeza.faster.sdk.account.model.AuthSession

data class CreateAuthSessionResponseBody(
    val userId: String,
    val sessionId: String,
    val identity: String,
    val type: IdentityType,
    val authToken: String,
) {
    fun toAuthSession() = AuthSession(
        userId = userId,
        sessionId = sessionId,
        identity = identity,
        type = type,
        authToken = authToken,
    )
}
