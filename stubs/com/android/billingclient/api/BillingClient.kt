// Stand-in for Google Play Billing 7.x (com.android.billingclient:billing): the client of the Play
// Store's billing service. Play cannot be reached here, so this client is the store: it connects,
// answers product queries from the catalogue it holds as data ([products]) and keeps what it is
// given ([calls]). It answers unpaid: a launched billing flow ends USER_CANCELED, no purchase
// completes and none is owned. Only test code may set [paid]; then a flow completes with a new
// purchase that is owned until it is consumed.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class BillingClient private constructor(
    private val context: Context,
    private val listener: PurchasesUpdatedListener,
) {
    annotation class BillingResponseCode {
        companion object {
            const val SERVICE_TIMEOUT = -3
            const val FEATURE_NOT_SUPPORTED = -2
            const val SERVICE_DISCONNECTED = -1
            const val OK = 0
            const val USER_CANCELED = 1
            const val SERVICE_UNAVAILABLE = 2
            const val BILLING_UNAVAILABLE = 3
            const val ITEM_UNAVAILABLE = 4
            const val DEVELOPER_ERROR = 5
            const val ERROR = 6
            const val ITEM_ALREADY_OWNED = 7
            const val ITEM_NOT_OWNED = 8
            const val NETWORK_ERROR = 12
        }
    }

    annotation class ProductType {
        companion object {
            const val INAPP = "inapp"
            const val SUBS = "subs"
        }
    }

    annotation class FeatureType {
        companion object {
            const val SUBSCRIPTIONS = "subscriptions"
        }
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchasesParams: PendingPurchasesParams? = null

        fun enablePendingPurchases(params: PendingPurchasesParams) = apply { pendingPurchasesParams = params }
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build(): BillingClient {
            requireNotNull(pendingPurchasesParams) { "Pending purchases for one-time products must be supported." }
            return BillingClient(context, requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
        }
    }

    @Volatile
    var isReady: Boolean = false
        private set

    /**
     * Connects at once and answers OK on the calling thread. Play Billing binds to the Play Store
     * service and reports the outcome later, which may be an error code.
     */
    fun startConnection(listener: BillingClientStateListener) {
        record("startConnection")
        isReady = true
        listener.onBillingSetupFinished(ok())
    }

    fun isFeatureSupported(feature: String): BillingResult {
        record("isFeatureSupported $feature")
        // Only subscriptions count as supported here, whatever the device. The real answer depends
        // on the device's Play Store.
        return if (feature == FeatureType.SUBSCRIPTIONS) ok() else BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED)
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        record("queryProductDetailsAsync ${params.productList.map { "${it.productType}:${it.productId}" }}")
        val found = params.productList.mapNotNull { wanted ->
            products.firstOrNull { it.productId == wanted.productId && it.productType == wanted.productType }
        }
        listener.onProductDetailsResponse(ok(), found)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        record("queryPurchasesAsync ${params.productType}")
        listener.onQueryPurchasesResponse(ok(), owned.filter { typeOf(it.products.first()) == params.productType })
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productIds = params.productDetailsParamsList.map { it.productDetails.productId }
        record("launchBillingFlow $productIds account=${params.obfuscatedAccountId}")
        // When unpaid, the listener gets USER_CANCELED before this returns OK, and the activity is
        // never used. Play Billing shows its purchase screen and calls the listener only after the
        // user acts.
        if (!paid) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null)
            return ok()
        }
        val json = JSONObject()
            .put("orderId", "GPA.0000-0000-0000-${orderNumber.incrementAndGet()}")
            .put("packageName", context.packageName)
            .put("productIds", JSONArray(productIds))
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0)
            .put("purchaseToken", UUID.randomUUID().toString())
            .put("obfuscatedAccountId", params.obfuscatedAccountId)
            .put("acknowledged", false)
        // The signature is empty here, while Play signs each purchase it returns.
        val purchase = Purchase(json.toString(), "")
        owned += purchase
        listener.onPurchasesUpdated(ok(), mutableListOf(purchase))
        return ok()
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        record("acknowledgePurchase ${params.purchaseToken}")
        val purchase = owned.firstOrNull { it.purchaseToken == params.purchaseToken }
        if (purchase == null) {
            listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"))
            return
        }
        owned[owned.indexOf(purchase)] = Purchase(JSONObject(purchase.originalJson).put("acknowledged", true).toString(), purchase.signature)
        listener.onAcknowledgePurchaseResponse(ok())
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        record("consumeAsync ${params.purchaseToken}")
        val removed = owned.removeIf { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(
            if (removed) ok() else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"),
            params.purchaseToken,
        )
    }

    private fun ok() = BillingResult(BillingResponseCode.OK)

    private fun record(call: String) {
        calls += call
        Log.i("BillingClient", call)
    }

    companion object {
        /** The store's catalogue, as data: products a query can find. */
        @JvmField
        val products: MutableList<ProductDetails> = CopyOnWriteArrayList(
            listOf("pet.pegasus" to 4_990_000L, "armor.sky" to 2_990_000L).map { (sku, micros) ->
                ProductDetails(sku, ProductType.INAPP, sku, sku,
                    oneTimePurchaseOfferDetails = ProductDetails.OneTimePurchaseOfferDetails("US$ ${micros / 1e6}", micros, "USD"))
            }
        )

        /** Purchases the account owns: only a paid flow adds one, consuming removes it. */
        @JvmField
        val owned: MutableList<Purchase> = CopyOnWriteArrayList()

        /** Every call the clients received, in order. */
        @JvmField
        val calls: MutableList<String> = CopyOnWriteArrayList()

        /** Unpaid unless test code sets it. */
        @Volatile
        @JvmStatic
        var paid = false

        private val orderNumber = AtomicInteger()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        private fun typeOf(productId: String) =
            products.firstOrNull { it.productId == productId }?.productType ?: ProductType.INAPP
    }
}
