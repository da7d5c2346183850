/*
 * Immutable value that pairs an identity key with its type, provider, validation status and
 * linkedAt string, and is compared by value.
 */
package com.drabeza.faster.sdk.account.model

import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.drabeza.faster.sdk.account.identity.IdentityType
import com.drabeza.faster.sdk.account.identity.IdentityValidationStatus

data class Identity(
    val type: IdentityType,
    val key: String,
    val linkedAt: String,
    val provider: IdentityProvider,
    val validationStatus: IdentityValidationStatus,
)
