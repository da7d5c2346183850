/*
 * The identity providers named in auth-session and credential-link request bodies.
 */
package com.drabeza.faster.sdk.account.identity

enum class IdentityProvider {
    FASTER, GOOGLE, FACEBOOK, KIWI
}
