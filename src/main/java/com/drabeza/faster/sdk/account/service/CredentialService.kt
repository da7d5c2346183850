/*
 * Links a provider credential to the signed-in user. It needs a session opened by
 * UserSessionService.create, and it posts under that session's id.
 */
package com.drabeza.faster.sdk.account.service

import com.drabeza.faster.sdk.account.identity.CredentialType
import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.drabeza.faster.sdk.account.request.model.request.LinkCredentialTokenRequestBody
import com.drabeza.faster.sdk.account.request.model.request.toIdentityProviderCredentials
import com.drabeza.faster.sdk.account.request.model.response.LinkCredentialResponseBody
import com.drabeza.faster.sdk.exception.FasterSDKException
import com.drabeza.faster.sdk.services.http.v2.HttpMethod

/**
 * Links credentials to the user of the current user session.
 */
class CredentialService internal constructor(
    private val requestClient: AccountRequestClient,
    private val userSessionService: UserSessionService,
) {

    fun link(identityProvider: IdentityProvider, type: CredentialType, token: String): LinkCredentialResponseBody {
        // Without a current session, the call throws before anything is sent. The session used is
        // the last one opened, and nothing here clears it.
        val session = userSessionService.current ?: throw FasterSDKException("No user session")
        // For example, a session id of abc gives the path v1/user-sessions/abc/credentials.
        return requestClient.send(
            HttpMethod.POST,
            "v1/user-sessions/${session.sessionId}/credentials",
            LinkCredentialTokenRequestBody(
                identityProvider = identityProvider,
                credentials = identityProvider.toIdentityProviderCredentials(type, token)
            ),
            LinkCredentialResponseBody::class.java
        )
    }
}
