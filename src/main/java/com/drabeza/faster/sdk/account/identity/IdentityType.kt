package com.drabeza.faster.sdk.account.identity

/**
 * The kind of an identity linked to a user, as the account server names it.
 */
enum class IdentityType {
    EMAIL, GOOGLE_GAMES
}
