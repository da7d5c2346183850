/*
 * Holds one identity entry from a list-identities response as JSON fields, and toIdentity copies
 * all five fields unchanged into the account Identity model.
 */
package com.drabeza.faster.sdk.account.request.model.response

import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.drabeza.faster.sdk.account.identity.IdentityType
import com.drabeza.faster.sdk.account.identity.IdentityValidationStatus
import com.drabeza.faster.sdk.account.model.Identity
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ListIdentitiesResponseBodyEntry(
    val type: IdentityType,
    val key: String,
    val linkedAt: String,
    val provider: IdentityProvider,
    val validationStatus: IdentityValidationStatus,
) {
    /**
     * linkedAt passes through as the same raw string and is not parsed.
     */
    fun toIdentity() = Identity(
        type = type,
        key = key,
        linkedAt = linkedAt,
        provider = provider,
        validationStatus = validationStatus,
    )
}
