/*
 * The token sign-in input. AuthSessionService maps type and token to the provider's credentials
 * map through toIdentityProviderCredentials before sending.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.identity.CredentialType
import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateAuthSessionWithTokenRequest(
    val identityProvider: IdentityProvider,
    val type: CredentialType,
    val token: String,
)
