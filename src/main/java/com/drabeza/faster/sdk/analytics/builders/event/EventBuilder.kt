/*
 * Collects an event's id, optional external id, type, revision and named dimensions, and turns
 * them into an Event in build. Subclasses fix the type and revision and add their dimensions in
 * init. Callers may then chain id, externalId, revision or dimension calls before calling build.
 * Each dimension overload skips a null value and otherwise adds the key or replaces it.
 */
package com.drabeza.faster.sdk.analytics.builders.event

import com.drabeza.faster.sdk.analytics.model.Event
import java.util.UUID

open class EventBuilder(
    val type: String,
    var revision: Int
) {

    protected companion object {
        const val ACCOUNT_ID = "accountId"
        const val METHOD = "method"
        const val ALLOCATION_KEY = "allocationKey"
        const val ALLOCATION_ID = "allocationId"
        const val CONFIG_KEY = "key"
        const val CONFIG_CONDITION_NAME = "conditionName"
        const val CONFIG_CONDITION_ID = "conditionId"
        const val CONFIG_FETCHED_AT = "fetchedAt"
        const val CONFIG_UPDATED_AT = "updatedAt"
        const val CONFIG_SIGNATURE = "signature"
        const val CONFIG_VALUE = "value"
        const val IS_WARM = "isWarm"
        const val SUCCESS = "success"
        const val CONTENT_ID = "contentId"
        const val CONTENT_TYPE = "contentType"
        const val PRICE = "price"
        const val CURRENCY = "currency"
        const val ERROR = "error"
        const val BILLING_PLATFORM = "billingPlatform"
        const val SUCCESSFUL = "successful"
        const val QUANTITY = "quantity"
        const val PRODUCT_ID = "productId"
        const val COUPON_USED = "couponUsed"
        const val CART_ID = "cartId"
        const val LATENCY = "latency"
        const val CONTENT_LENGTH = "contentLength"
        const val SKU = "sku"
    }

    /**
     * A new random UUID is drawn once for each builder, so repeated build calls reuse the same id
     * unless id() is called between them.
     */
    private var id: UUID = UUID.randomUUID()
    private var externalId: String? = null
    /**
     * Each addition swaps in a new map instead of changing the old one, so a map already handed to
     * a built Event is untouched by later dimension calls.
     */
    private var dimensions: Map<String, Any> = emptyMap()

    fun id(id: UUID): EventBuilder {
        this.id = id
        return this
    }

    fun externalId(externalId: String): EventBuilder {
        this.externalId = externalId
        return this
    }

    fun revision(revision: Int): EventBuilder {
        this.revision = revision
        return this
    }

    /**
     * With a null value the map stays as it was; a repeated key overwrites, so setting PRICE to 1
     * and then to 2 leaves 2.
     */
    fun dimension(key: String, value: String?): EventBuilder {
        value?.let {
            dimensions = dimensions + (key to it)
        }
        return this
    }

    fun dimension(key: String, value: Number?): EventBuilder {
        value?.let {
            dimensions = dimensions + (key to it)
        }
        return this
    }

    fun dimension(key: String, value: Boolean?): EventBuilder {
        value?.let {
            dimensions = dimensions + (key to it)
        }
        return this
    }

    /**
     * Nothing is reset here, so a builder can be reused and each later build carries all
     * dimensions set so far.
     */
    fun build(): Event {
        return Event(
            id = id,
            externalId = externalId,
            type = type,
            revision = revision,
            dimensions = dimensions,
        )
    }
}
