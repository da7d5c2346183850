/*
 * Builds an add_payment_details event whose constructor always records the success flag and adds
 * the error text and cart id only when they are non-null.
 */
package com.drabeza.faster.sdk.analytics.builders.event

open class AddPaymentDetailsEventBuilder(
    successful: Boolean,
    error: String? = null,
    cartId: String? = null
) : EventBuilder(type = TYPE, revision = REVISION) {

    private companion object {
        const val TYPE = "add_payment_details"
        const val REVISION = 0
    }

    init {
        dimension(SUCCESSFUL, successful)
        dimension(ERROR, error)
        dimension(CART_ID, cartId)
    }
}
