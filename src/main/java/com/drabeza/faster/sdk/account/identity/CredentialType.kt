/*
 * The kinds of credential a token can stand for when linking or signing in.
 */
package com.drabeza.faster.sdk.account.identity

enum class CredentialType {
    EMAIL, GOOGLE_GAMES
}
