/*
 * Builds a content_view event from a content id and type; price and currency default to null and
 * then add nothing, so the event has two to four dimensions.
 */
package com.drabeza.faster.sdk.analytics.builders.event

class ContentViewEventBuilder(
    contentId: String,
    contentType: String,
    price: Double? = null,
    currency: String? = null
) : EventBuilder(type = TYPE, revision = REVISION) {

    private companion object {
        const val TYPE = "content_view"
        const val REVISION = 0
    }

    init {
        dimension(CONTENT_ID, contentId)
        dimension(CONTENT_TYPE, contentType)
        dimension(PRICE, price)
        dimension(CURRENCY, currency)
    }
}
