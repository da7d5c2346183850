/*
 * Creates auth sessions on the account server. Both public create overloads reduce their input to
 * one CreateAuthSessionWithTokenBody, and the private create posts it. The returned token is saved
 * in preferences under a fixed key, where sign-out and user-session creation read it or clear it.
 */
package com.drabeza.faster.sdk.account.service

import com.drabeza.faster.sdk.account.request.model.request.CreateAuthSessionWithEmailRequest
import com.drabeza.faster.sdk.account.request.model.request.CreateAuthSessionWithTokenBody
import com.drabeza.faster.sdk.account.request.model.request.CreateAuthSessionWithTokenRequest
import com.drabeza.faster.sdk.account.request.model.request.toIdentityProviderCredentials
import com.drabeza.faster.sdk.account.request.model.response.CreateAuthSessionResponseBody
import com.drabeza.faster.sdk.account.storage.SharedPreferencesService
import com.drabeza.faster.sdk.exception.FasterSDKException
import com.drabeza.faster.sdk.services.http.v2.HttpMethod

/**
 * Creates auth sessions on the account server and keeps the auth token of the current one.
 */
class AuthSessionService internal constructor(
    private val requestClient: AccountRequestClient,
    private val deviceInfoService: DeviceInfoService,
    private val storage: SharedPreferencesService,
) {

    /**
     * Email sign-in sends the credentials as a map with the keys email and password, instead of
     * going through toIdentityProviderCredentials.
     */
    fun create(request: CreateAuthSessionWithEmailRequest) = create(
        CreateAuthSessionWithTokenBody(
            request.identityProvider,
            mapOf("email" to request.email, "password" to request.password),
            deviceInfoService.getDeviceInfo()
        )
    )

    fun create(request: CreateAuthSessionWithTokenRequest) = create(
        CreateAuthSessionWithTokenBody(
            request.identityProvider,
            request.identityProvider.toIdentityProviderCredentials(request.type, request.token),
            deviceInfoService.getDeviceInfo()
        )
    )

    /**
     * The token is saved only after send returns. A non-2xx answer throws first, so a token stored
     * by an earlier session stays in place.
     */
    private fun create(body: CreateAuthSessionWithTokenBody): CreateAuthSessionResponseBody =
        requestClient.send(HttpMethod.POST, "v1/auth-sessions", body, CreateAuthSessionResponseBody::class.java)
            .also { setToken(it.authToken) }

    /**
     * Throws when no session has been created or the token was removed, so
     * UserSessionService.create and sign-out fail before any request is made.
     */
    fun getToken(): String = storage.get(AUTH_TOKEN_KEY) ?: throw FasterSDKException("No auth session token")

    fun setToken(token: String) = storage.put(AUTH_TOKEN_KEY, token)

    fun removeToken() = storage.remove(AUTH_TOKEN_KEY)

    companion object {
        private const val AUTH_TOKEN_KEY = "auth_session_token"
    }
}
