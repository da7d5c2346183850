/*
 * Builds the credentials map for CreateAuthSessionWithTokenBody, choosing per identity provider
 * which key carries the token and whether type is included.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.identity.CredentialType
import com.drabeza.faster.sdk.account.identity.IdentityProvider

private const val ACCESS_TOKEN = "accessToken"

private const val AUTH_CODE = "authCode"

private const val TYPE = "type"

private const val TOKEN = "token"

/**
 * For example, GOOGLE with token "abc" gives {type: type, authCode: "abc"}, while KIWI gives
 * {accessToken: "abc"} and leaves type out. The when has no else branch, so a new IdentityProvider
 * constant will not compile until a branch is added here.
 */
fun IdentityProvider.toIdentityProviderCredentials(type: CredentialType, token: String): Map<String, Any> =
    when (this) {
        IdentityProvider.FASTER -> mapOf(
                TYPE to type,
                TOKEN to token
        )
        IdentityProvider.GOOGLE -> mapOf(
                TYPE to type,
                AUTH_CODE to token
        )
        IdentityProvider.FACEBOOK -> mapOf(
                ACCESS_TOKEN to token
        )
        IdentityProvider.KIWI -> mapOf(
                ACCESS_TOKEN to token
        )
    }
