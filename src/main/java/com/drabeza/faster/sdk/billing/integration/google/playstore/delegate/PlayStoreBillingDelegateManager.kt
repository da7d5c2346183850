/*
 * Routes billing manager reports to listeners: single callbacks for setup, unavailability and
 * failed updates, a growing list of delegates that hear every purchase, and at most one delegate
 * per product id. Each purchase report goes first to the product's delegate and then to each
 * general delegate. A final success or failure removes the product delegate, while a pending
 * report keeps it.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.delegate

import com.android.billingclient.api.BillingResult
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase.CachedPurchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.purchase.PlayStorePurchase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the listeners set through FasterPlayStore and the delegate of each product being bought or
 * restored, and tells them what the billing manager reports. A product's delegate hears its
 * success or failure once; delegates set with onPurchaseResponse(delegate) hear every purchase.
 */
class PlayStoreBillingDelegateManager {
    /**
     * Each block is replaced by the latest call and read without a lock, so a block set from any
     * thread is seen by the next report.
     */
    @Volatile private var billingUnavailableBlock: (() -> Unit)? = null
    @Volatile private var successfulBillingSetupBlock: (() -> Unit)? = null
    @Volatile private var purchasesUpdatedFailBlock: ((PurchasesUpdatedFailResponse) -> Unit)? = null
    private val purchaseResponseDelegates = CopyOnWriteArrayList<PurchaseResponseDelegate>()
    /**
     * Registering a second delegate for the same product id replaces the first.
     */
    private val productDelegates = ConcurrentHashMap<String, PurchaseResponseDelegate>()

    fun onBillingUnavailable(block: () -> Unit) {
        billingUnavailableBlock = block
    }

    fun onSuccessfulBillingSetup(block: () -> Unit) {
        successfulBillingSetupBlock = block
    }

    fun onPurchasesUpdatedFail(block: (PurchasesUpdatedFailResponse) -> Unit) {
        purchasesUpdatedFailBlock = block
    }

    fun onPurchaseResponse(delegate: PurchaseResponseDelegate) {
        purchaseResponseDelegates += delegate
    }

    fun onPurchaseResponse(productId: String, delegate: PurchaseResponseDelegate) {
        productDelegates[productId] = delegate
    }

    fun successfulBillingSetup() {
        successfulBillingSetupBlock?.invoke()
    }

    fun billingUnavailable() {
        billingUnavailableBlock?.invoke()
    }

    fun purchasesUpdatedFail(billingResult: BillingResult) {
        // Only the response code is passed on to the listener.
        purchasesUpdatedFailBlock?.invoke(PurchasesUpdatedFailResponse(billingResult.responseCode))
    }

    fun purchaseFail(response: PurchaseFailResponse) {
        delegatesOf(response.productId, finished = true).forEach { it.onPurchaseFail(response) }
    }

    fun purchasePending(purchasePendingResponse: PurchasePendingResponse) {
        delegatesOf(purchasePendingResponse.playStorePurchase.sku, finished = false)
            .forEach { it.onPurchasePending(purchasePendingResponse) }
    }

    fun purchaseSuccess(billingResult: BillingResult, cachedPurchase: CachedPurchase) {
        val purchase = PlayStorePurchase.newInstance(cachedPurchase)
        delegatesOf(purchase.sku, finished = true).forEach { it.onPurchaseSuccess(purchase) }
    }

    private fun delegatesOf(productId: String, finished: Boolean): List<PurchaseResponseDelegate> {
        // Example: delegate A for product p and general delegate B. A pending report for p reaches
        // A then B; a success reaches A then B and removes A; a later success reaches only B.
        val productDelegate = if (finished) productDelegates.remove(productId) else productDelegates[productId]
        return listOfNotNull(productDelegate) + purchaseResponseDelegates
    }
}
