/*
 * The account server's answer to opening a user session, read through a Moshi-generated adapter.
 * toUserSession copies all five fields unchanged, with expiresAt kept as a String.
 * UserSessionService keeps the result as its current session.
 */
package com.drabeza.faster.sdk.account.request.model.response

import com.drabeza.faster.sdk.account.model.UserSession
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateUserSessionResponseBody(
    val userId: String,
    val authSessionId: String,
    val sessionId: String,
    val userToken: String,
    val expiresAt: String,
) {
    fun toUserSession() = UserSession(
        userId = userId,
        authSessionId = authSessionId,
        sessionId = sessionId,
        userToken = userToken,
        expiresAt = expiresAt,
    )
}
