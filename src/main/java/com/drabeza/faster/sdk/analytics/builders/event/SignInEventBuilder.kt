/*
 * Builds a sign_in event whose account id and method are both optional, so with neither given the
 * event has no dimensions.
 */
package com.drabeza.faster.sdk.analytics.builders.event

class SignInEventBuilder(
    accountId: String? = null,
    method: String? = null
) : EventBuilder(type = TYPE, revision = REVISION) {

    private companion object {
        const val TYPE = "sign_in"
        const val REVISION = 0
    }

    init {
        dimension(ACCOUNT_ID, accountId)
        dimension(METHOD, method)
    }
}
