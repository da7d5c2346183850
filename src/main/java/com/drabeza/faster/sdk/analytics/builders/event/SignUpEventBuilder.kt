/*
 * Builds a sign_up event whose account id and method are both optional, so with neither given the
 * event has no dimensions.
 */
package com.drabeza.faster.sdk.analytics.builders.event

class SignUpEventBuilder(
    accountId: String? = null,
    method: String? = null
) : EventBuilder(type = TYPE, revision = REVISION) {

    private companion object {
        const val TYPE = "sign_up"
        const val REVISION = 0
    }

    init {
        dimension(ACCOUNT_ID, accountId)
        dimension(METHOD, method)
    }
}
