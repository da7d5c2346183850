/*
 * Immutable value of session identifiers, user token and expiresAt string, compared field by
 * field.
 */
package com.drabeza.faster.sdk.account.model

data class UserSession(
    val userId: String,
    val authSessionId: String,
    val sessionId: String,
    val userToken: String,
    val expiresAt: String,
)
