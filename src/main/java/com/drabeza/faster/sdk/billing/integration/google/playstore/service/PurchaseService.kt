/*
 * Keeps Play Store purchases in step with a backend server and a local purchase cache, and reports
 * each outcome through the delegate manager. A new purchase flows through process: it is filtered
 * against the cache, in-app product details are queried, and the batch is registered with the
 * server. On success each purchase is cached and then consumed or acknowledged through the client;
 * on failure it is reported as pending. processConsume and processAcknowledge finish that cycle:
 * they notify the server, mark the cached row and report success, so they depend on the row having
 * been inserted first.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.service

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.drabeza.faster.sdk.billing.exception.BillingSDKUnauthorizedPurchaseException
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PlayStoreBillingDelegateManager
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseFailCode
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseFailResponse
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchasePendingReason
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchasePendingResponse
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseResponseDelegate
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase.CachedPurchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.purchase.CachedPurchaseDao
import com.drabeza.faster.sdk.billing.integration.google.playstore.logger.FasterBillingGooglePlayStoreLogger
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.purchase.PlayStorePurchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.sku.SkuType
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.PlayStoreClient
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.extensions.isPlayPointsOffer
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.extensions.isPurchased
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.extensions.isSuccessful
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.extensions.productId
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.PlayStoreServer
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.PurchaseToRegister
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.RegisteredPurchase
import com.drabeza.faster.sdk.util.FasterResult
import com.drabeza.faster.sdk.util.catching

/**
 * Holds no state of its own; what counts as already registered lives only in cachedPurchaseDao, so
 * the order of inserts and later lookups by token matters.
 */
internal class PurchaseService(
    private val cachedPurchaseDao: CachedPurchaseDao,
    private val server: PlayStoreServer,
    private val client: PlayStoreClient,
    private val delegateManager: PlayStoreBillingDelegateManager
) {

    // === PROCESS =================================================================================

    suspend fun process(purchases: List<Purchase>) {
        // Play Points offers always pass, even when cached or acknowledged; any other purchase
        // must be in the purchased state, absent from the cache by token, and not yet
        // acknowledged.
        val newPurchases = purchases.filter { playStorePurchase ->
            playStorePurchase.isPlayPointsOffer || (
                    playStorePurchase.isPurchased() && !isCached(playStorePurchase) && !playStorePurchase.isAcknowledged
                    )
        }

        // Avoids a product query when nothing is new, for example when every purchase is already
        // cached.
        if (newPurchases.isEmpty()) {
            return
        }

        // Only the first product of each purchase is used, and a purchase with no products adds
        // nothing; two purchases of the same sku give one entry.
        val newPurchasesSkus = newPurchases.mapNotNull { it.products.firstOrNull() }.distinct()

        // Only in-app details are requested, so subscription ids come back missing and register
        // tells the two kinds apart by that absence.
        client.queryProductDetails(
            type = BillingClient.ProductType.INAPP,
            skus = newPurchasesSkus
        ) { result, productDetails ->
            when {
                // Nothing is registered or cached on this path, so these purchases still pass the
                // filter on a later process call, such as from restore.
                !result.isSuccessful() -> handleQuerySkuError(result, newPurchasesSkus)
                // A non-null empty list goes on to register instead, where every purchase is then
                // treated as a subscription.
                productDetails == null -> handleSkuNotFound(newPurchasesSkus, result)
                else -> register(productDetails, newPurchases)
            }
        }
    }

    /**
     * The server is told first; if that call throws, the cache is not marked and no success is
     * reported. The lookup throws IllegalStateException when handleRegisteredPurchases never
     * cached this token.
     */
    suspend fun processConsume(billingResult: BillingResult, purchase: Purchase) {
        server.consumedPurchase(purchase)

        cachedPurchaseDao.acknowledgePurchase(purchase.purchaseToken)
        val resisteredPurchase = cachedPurchaseDao.getByPurchaseToken(purchase.purchaseToken)
            ?: error("Couldn't find registered purchase for token ${purchase.purchaseToken}")
        delegateManager.purchaseSuccess(billingResult, resisteredPurchase)
    }

    /**
     * Same sequence as processConsume, but it reports an acknowledgement to the server.
     */
    suspend fun processAcknowledge(billingResult: BillingResult, purchase: Purchase) {
        server.acknowledgedPurchase(purchase)

        cachedPurchaseDao.acknowledgePurchase(purchase.purchaseToken)
        val resisteredPurchase = cachedPurchaseDao.getByPurchaseToken(purchase.purchaseToken)
            ?: error("Couldn't find registered purchase for token ${purchase.purchaseToken}")
        delegateManager.purchaseSuccess(billingResult, resisteredPurchase)
    }

    // === RESTORE =================================================================================

    suspend fun restore(delegate: PurchaseResponseDelegate) {
        FasterBillingGooglePlayStoreLogger.info("Starting Restore procedure")

        // Each product id is bound to the caller's delegate before processing, so the delegate
        // manager can route results for that product.
        client.queryPurchases { purchases ->
            purchases.forEach { purchase ->
                delegateManager.onPurchaseResponse(purchase.productId, delegate)
            }

            process(purchases)
            // Covers purchases already cached whose consume or acknowledge never completed, which
            // process skips because they are cached.
            processMissingAcknowledge(purchases)
        }
    }

    // === PURCHASE LIST ===========================================================================

    suspend fun getPurchases(onFinished: (List<PlayStorePurchase>) -> Unit) {
        // Maps the client's purchases directly, without reading the cache or contacting the
        // server.
        client.queryPurchases { purchases ->
            val playStorePurchases = purchases.map { PlayStorePurchase.newInstance(it) }
            onFinished(playStorePurchases)
        }
    }

    /**
     * The DAO is read on the calling thread, and postValue delivers a single snapshot that does
     * not follow later cache changes.
     */
    fun getCachedPurchases() : LiveData<List<PlayStorePurchase>> {
        val resultLive = MutableLiveData<List<PlayStorePurchase>>()
        val storedPurchases = cachedPurchaseDao.getAll()
        val purchases = storedPurchases.map { PlayStorePurchase.newInstance(it) }
        resultLive.postValue(purchases)
        return resultLive
    }

    // === ERROR HANDLING ==========================================================================

    private suspend fun handleSkuNotFound(
        skus: List<String>,
        billingResult: BillingResult
    ) {
        FasterBillingGooglePlayStoreLogger.warn("Non sku found for $skus")

        // One SKU_NOT_FOUND failure is sent per sku, all with the same debug message.
        skus.forEach { sku ->
            delegateManager.purchaseFail(
                PurchaseFailResponse(
                    purchaseFailCode = PurchaseFailCode.SKU_NOT_FOUND,
                    errorMessage = billingResult.debugMessage,
                    productId = sku
                )
            )
        }
    }

    private suspend fun handleQuerySkuError(billingResult: BillingResult, skus: List<String>) {
        FasterBillingGooglePlayStoreLogger.warn(
            "There was an error retrieving in app skus with response code ${billingResult.responseCode}, " +
                    "subscriptions will be registered and in apps will be reprocessed on restore."
        )

        // The Play response code is mapped to a fail code once per sku, so every sku in the batch
        // gets the same code.
        skus.forEach { sku ->
            delegateManager.purchaseFail(
                PurchaseFailResponse(
                    purchaseFailCode = PurchaseFailCode.from(billingResult.responseCode),
                    errorMessage = billingResult.debugMessage,
                    productId = sku
                )
            )
        }
    }

    // === ACKNOWLEDGE =============================================================================

    private suspend fun processMissingAcknowledge(purchases: List<Purchase>) {
        val cachedPurchases = cachedPurchaseDao.getAll()
        // Pairs each cached row with the live purchase that has the same token; cached rows with
        // no live counterpart are dropped.
        val cachedToPurchasePair = cachedPurchases.mapNotNull { cachedPurchae ->
            val correspondingPurchase = purchases.firstOrNull { purchase ->
                purchase.purchaseToken == cachedPurchae.purchaseToken
            }

            correspondingPurchase?.let { correspondingPurchase ->
                correspondingPurchase to cachedPurchae
            }
        }

        // The sku type comes from the cached row, since the raw Purchase does not carry it;
        // consumables are consumed and all other types acknowledged.
        cachedToPurchasePair.filter { (purchase, _) -> purchase.isPurchased() && !purchase.isAcknowledged }
            .forEach { (purchase, cachedPurchae) ->
                if (cachedPurchae.skuType == SkuType.IN_APP_CONSUMABLE) {
                    client.consumePurchase(purchase)
                } else {
                    client.acknowledgePurchase(purchase)
                }
            }
    }

    // === REGISTER ================================================================================

    private suspend fun register(
        inAppProductDetails: List<ProductDetails>,
        newPurchases: List<Purchase>
    ) {
        // Ids present in the product details count as in-apps and the rest as subscriptions;
        // details for "coins" with purchases "coins" and "premium" give inApps [coins] and
        // subscriptions [premium].
        val skusToPurchaseData = inAppProductDetails.map { it.productId }
        val (inApps, subscriptions) = newPurchases.partition { skusToPurchaseData.contains(it.productId) }

        val mappedInApps = inApps.map { purchase ->
            val productId = purchase.productId

            // first cannot fail here because inApps holds only ids found in the details; a null
            // oneTimePurchaseOfferDetails yields an empty currency and 0 micros.
            with(inAppProductDetails.first { it.productId == productId }.oneTimePurchaseOfferDetails) {
                PurchaseToRegister(
                    playStorePurchase = purchase,
                    skuIsoCurrencyCode = this?.priceCurrencyCode ?: "",
                    skuPriceMicros = this?.priceAmountMicros ?: 0
                )
            }
        }

        // Subscriptions are sent without price data.
        val mappedSubscriptions = subscriptions.map { PurchaseToRegister(it) }

        val purchasesToRegister = mappedInApps + mappedSubscriptions

        // A thrown server error becomes the onException branch, which marks the whole batch
        // pending together.
        return catching {
            server.registerPurchases(purchasesToRegister)
        }.fold(
            onReturn = {
                handleRegisteredPurchases(it, purchasesToRegister)
            },
            onException = {
                FasterBillingGooglePlayStoreLogger.debug("error on request, exception: ${it.message}  ${it.stackTrace}")
                handleRegisterPurchaseError(it, purchasesToRegister)
            }
        )
    }

    private suspend fun handleRegisterPurchaseError(
        exception: Throwable,
        purchasesToRegister: List<PurchaseToRegister>
    ) {
        // Only an unauthorized failure gets its own reason; any other exception is reported as an
        // internal error.
        val purchasePendingReason = if (exception is BillingSDKUnauthorizedPurchaseException) {
            PurchasePendingReason.UNAUTHORIZED
        } else {
            PurchasePendingReason.INTERNAL_ERROR
        }
        purchasesToRegister.forEach {
            val playStorePurchase = PlayStorePurchase.newInstance(it.playStorePurchase)

            delegateManager.purchasePending(
                purchasePendingResponse = PurchasePendingResponse(
                    reason = purchasePendingReason,
                    playStorePurchase = playStorePurchase
                )
            )
        }
    }

    private suspend fun handleRegisteredPurchases(
        registeredPurchases: List<RegisteredPurchase>,
        purchasesToRegister: List<PurchaseToRegister>
    ) {
        // The row is inserted before consume or acknowledge is requested, so processConsume and
        // processAcknowledge can find it by token afterwards.
        registeredPurchases.forEach { registeredPurchase ->
            cachedPurchaseDao.insert(CachedPurchase.from(registeredPurchase))

            val playStorePurchase = registeredPurchase.playStorePurchase
            // The decision uses the sku type returned by the server, not anything computed
            // locally.
            if (registeredPurchase.skuType.shouldBeConsumed()) {
                FasterBillingGooglePlayStoreLogger.debug("consuming purchase")
                client.consumePurchase(playStorePurchase)
            } else {
                FasterBillingGooglePlayStoreLogger.debug("acknowledge purchase")
                client.acknowledgePurchase(playStorePurchase)
            }
        }

        // Purchases the server left out of its response are not cached, so they are reported
        // pending and pass the filter again on a later process call.
        filterPendingPurchases(purchasesToRegister, registeredPurchases).forEach { purchase ->
            notifyPendingPurchase(purchase)
        }
    }

    private suspend fun notifyPendingPurchase(pendingPurchase: PurchaseToRegister) {
        val playStorePurchase = PlayStorePurchase.newInstance(pendingPurchase.playStorePurchase)

        delegateManager.purchasePending(
            purchasePendingResponse = PurchasePendingResponse(
                reason = PurchasePendingReason.INTERNAL_ERROR,
                playStorePurchase = playStorePurchase
            )
        )
    }

    /**
     * Keeps purchases whose token matches no registered purchase; sending tokens A and B with only
     * A returned leaves B.
     */
    private fun filterPendingPurchases(
        purchasesToRegister: List<PurchaseToRegister>,
        registeredPurchases: List<RegisteredPurchase>
    ) = purchasesToRegister.filter { purchaseToRegister ->
        registeredPurchases.none { registeredPurchase ->
            val registeredPurchaseToken = registeredPurchase.playStorePurchase.purchaseToken
            val purchaseToRegisterToken = purchaseToRegister.playStorePurchase.purchaseToken

            registeredPurchaseToken == purchaseToRegisterToken
        }
    }

    // === MISC ====================================================================================

    private fun isCached(purchase: Purchase): Boolean {
        // Loads the whole cache on every call and scans it by token, and process calls this once
        // per purchase it filters.
        return cachedPurchaseDao.getAll().any {
            it.toPlayStoreBillingPurchase().purchaseToken == purchase.purchaseToken
        }
    }
}
