/*
 * The email sign-in input, which AuthSessionService turns into a request body with a credential
 * map.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.identity.IdentityProvider

data class CreateAuthSessionWithEmailRequest(
    val identityProvider: IdentityProvider,
    val email: String,
    val password: String,
)
