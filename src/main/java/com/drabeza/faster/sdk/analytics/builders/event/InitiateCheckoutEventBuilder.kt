/*
 * Builds an initiate_checkout event with price and currency always set, and adds the cart id and
 * coupon code only when they are non-null.
 */
package com.drabeza.faster.sdk.analytics.builders.event

class InitiateCheckoutEventBuilder(
    price: Double,
    currency: String,
    cartId: String? = null,
    couponUsed: String? = null
) : EventBuilder(type = TYPE, revision = REVISION) {

    private companion object {
        const val TYPE = "initiate_checkout"
        const val REVISION = 0
    }

    init {
        dimension(PRICE, price)
        dimension(CURRENCY, currency)
        dimension(CART_ID, cartId)
        dimension(COUPON_USED, couponUsed)
    }
}
