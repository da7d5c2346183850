package com.drabeza.faster.sdk.billing.client

/**
 * Gives the billing SDK the proof that the user is logged in: the authenticator's name and the
 * user's token.
 */
interface BillingAuthenticationTokenProvider {
    fun getAuthenticator(): String
    fun getToken(): String
}
