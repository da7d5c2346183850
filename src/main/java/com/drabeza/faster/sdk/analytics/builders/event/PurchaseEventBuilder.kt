/*
 * Builds a purchase event with price, currency and quantity always set, where quantity defaults to
 * 1. Product id, coupon and cart id are added only when they are non-null.
 */
package com.drabeza.faster.sdk.analytics.builders.event

class PurchaseEventBuilder(
    price: Double,
    currency: String,
    quantity: Int = 1,
    productId: String? = null,
    couponUsed: String? = null,
    cartId: String? = null
) : EventBuilder(type = TYPE, revision = REVISION) {

    private companion object {
        const val TYPE = "purchase"
        const val REVISION = 0
    }

    init {
        dimension(PRICE, price)
        dimension(CURRENCY, currency)
        dimension(QUANTITY, quantity)
        dimension(PRODUCT_ID, productId)
        dimension(COUPON_USED, couponUsed)
        dimension(CART_ID, cartId)
    }
}
