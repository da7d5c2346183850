/*
 * Opens user sessions. create sends the stored auth token with device info, converts the answer to
 * a UserSession and records it as current, which CredentialService requires before linking.
 */
package com.drabeza.faster.sdk.account.service

import com.drabeza.faster.sdk.account.model.UserSession
import com.drabeza.faster.sdk.account.request.model.request.CreateUserSessionRequestBody
import com.drabeza.faster.sdk.account.request.model.response.CreateUserSessionResponseBody
import com.drabeza.faster.sdk.services.http.v2.HttpMethod

/**
 * Opens user sessions from the stored auth token; the last one opened is the current session.
 */
class UserSessionService internal constructor(
    private val requestClient: AccountRequestClient,
    private val authSessionService: AuthSessionService,
    private val deviceInfoService: DeviceInfoService,
) {
    /**
     * Null until a create call succeeds. A failed create leaves the previous session in place.
     */
    var current: UserSession? = null
        private set

    fun create(): UserSession = requestClient.send(
        HttpMethod.POST,
        "v1/user-sessions",
        CreateUserSessionRequestBody(authSessionService.getToken(), deviceInfoService.getDeviceInfo()),
        CreateUserSessionResponseBody::class.java
    ).toUserSession().also { current = it }
}
