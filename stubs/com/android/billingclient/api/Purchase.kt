// Stand-in for Google Play Billing 7.x (com.android.billingclient:billing): a purchase, read from
// its JSON as the real class does.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    annotation class PurchaseState {
        companion object {
            const val UNSPECIFIED_STATE = 0
            const val PURCHASED = 1
            const val PENDING = 2
        }
    }

    val orderId: String? get() = json.optString("orderId").ifEmpty { null }
    val purchaseToken: String get() = json.optString("token", json.optString("purchaseToken"))
    val products: List<String>
        get() = json.optJSONArray("productIds")?.let { ids -> (0 until ids.length()).map { ids.getString(it) } }
            ?: listOfNotNull(json.optString("productId").ifEmpty { null })

    /** As in the real library: 4 in the JSON is pending, anything else purchased. */
    val purchaseState: Int
        get() = if (json.optInt("purchaseState", 1) == 4) PurchaseState.PENDING else PurchaseState.PURCHASED
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", true)

    override fun toString() = "Purchase. Json: $originalJson"
}
