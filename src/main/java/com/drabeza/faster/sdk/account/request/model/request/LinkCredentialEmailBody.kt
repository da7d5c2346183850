/*
 * Email and password credentials for linking. type defaults to EMAIL, so callers can leave it
 * unset.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.identity.CredentialType
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LinkCredentialEmailBody(
    val email: String,
    val password: String,
    val type: CredentialType = CredentialType.EMAIL,
)
