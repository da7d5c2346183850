/*
 * Builds an add_to_cart event whose constructor stores content id, content type, price and
 * currency as dimensions, and adds the cart id only when it is non-null.
 */
package com.drabeza.faster.sdk.analytics.builders.event

class AddToCartEventBuilder(
    contentId: String,
    contentType: String,
    price: Double,
    currency: String,
    cartId: String? = null
) : EventBuilder(type = TYPE, revision = REVISION) {

    private companion object {
        const val TYPE = "add_to_cart"
        const val REVISION = 0
    }

    init {
        dimension(CONTENT_ID, contentId)
        dimension(CONTENT_TYPE, contentType)
        // The Double goes through the Number overload, so the dimension keeps its numeric type
        // rather than becoming text.
        dimension(PRICE, price)
        dimension(CURRENCY, currency)
        dimension(CART_ID, cartId)
    }
}
