/*
 * The sign-out request body, carrying the auth session token read from storage.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.services.http.v2.RequestBody

data class AuthSignOutRequestBody(
    val authToken: String,
) : RequestBody
