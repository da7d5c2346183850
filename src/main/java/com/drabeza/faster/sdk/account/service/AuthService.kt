/*
 * Ends the current auth session on the account server.
 */
package com.drabeza.faster.sdk.account.service

import com.drabeza.faster.sdk.account.request.model.request.AuthSignOutRequestBody
import com.drabeza.faster.sdk.account.request.model.response.AuthSignOutResponseBody
import com.drabeza.faster.sdk.services.http.v2.HttpMethod

/**
 * Signs the current auth session out on the account server, then forgets its token.
 */
class AuthService internal constructor(
    private val requestClient: AccountRequestClient,
    private val authSessionService: AuthSessionService,
) {

    /**
     * The token is read before the request, so when none is stored getToken throws and nothing is
     * sent. removeToken runs only after a successful answer, so a failed sign-out keeps the token.
     */
    fun signOut(): AuthSignOutResponseBody = requestClient.send(
        HttpMethod.POST,
        "v1/auth-sessions/sign-out",
        AuthSignOutRequestBody(authSessionService.getToken()),
        AuthSignOutResponseBody::class.java
    ).also { authSessionService.removeToken() }
}
