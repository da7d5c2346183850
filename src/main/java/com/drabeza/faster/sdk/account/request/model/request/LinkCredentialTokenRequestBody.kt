/*
 * The request body CredentialService posts to link a credential. Its map comes from
 * toIdentityProviderCredentials for the chosen provider and type.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.drabeza.faster.sdk.services.http.v2.RequestBody
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LinkCredentialTokenRequestBody(
    val identityProvider: IdentityProvider,
    val credentials: Map<String, Any>,
) : RequestBody
