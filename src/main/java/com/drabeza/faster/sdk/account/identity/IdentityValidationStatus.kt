/*
 * Whether an identity is still waiting for validation or is already validated.
 */
package com.drabeza.faster.sdk.account.identity

enum class IdentityValidationStatus {
    PENDING, VALIDATED
}
