/*
 * Connects the Play Store billing client to the purchase, product, buy and subscription services,
 * and receives that client's callbacks. Construction creates one PlayStoreClient with this manager
 * as its delegate, then hands that client to the purchase, product and buy services. The public
 * methods forward one-to-one to a service. The client reports back through the
 * PlayStoreClientDelegate overrides. Setup outcomes go to delegateManager, purchase updates are
 * split into purchased and pending, and consume or acknowledge results reach purchaseService only
 * when their code is OK.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.drabeza.faster.sdk.billing.client.BillingCustomerProvider
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PlayStoreBillingDelegateManager
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseFailCode
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseFailResponse
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchasePendingReason
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchasePendingResponse
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseResponseDelegate
import com.drabeza.faster.sdk.billing.integration.google.playstore.localdb.PlayStoreLocalDb
import com.drabeza.faster.sdk.billing.integration.google.playstore.logger.FasterBillingGooglePlayStoreLogger
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.purchase.PlayStorePurchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.PlayStoreClient
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.RetryPolicy
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.delegates.PlayStoreClientDelegate
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.extensions.productId
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.extensions.isSuccessful
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.PlayStoreServer
import com.drabeza.faster.sdk.billing.integration.google.playstore.service.BuyParams
import com.drabeza.faster.sdk.billing.integration.google.playstore.service.BuyService
import com.drabeza.faster.sdk.billing.integration.google.playstore.service.PurchaseService
import com.drabeza.faster.sdk.billing.integration.google.playstore.service.SkuService
import com.drabeza.faster.sdk.billing.integration.google.playstore.service.SubscriptionService
import com.drabeza.faster.sdk.billing.model.Environment

class PlayStoreBillingManager(
    context: Context,
    server: PlayStoreServer,
    playStoreDb: PlayStoreLocalDb,
    val delegateManager: PlayStoreBillingDelegateManager,
    customerProvider: BillingCustomerProvider,
    productId: String,
    environment: Environment,
    retryPolicy: RetryPolicy
) : PlayStoreClientDelegate {

    /**
     * Passing this registers the manager as the client's PlayStoreClientDelegate, so billing
     * callbacks arrive in the overrides below. It must be declared before the services because
     * property initializers run in declaration order and three of the services take this client.
     */
    private val client = PlayStoreClient(context, this, retryPolicy)
    /**
     * Gets the same delegateManager as buyService, so outcomes from processing purchases and from
     * starting a buy reach the same listeners.
     */
    private val purchaseService = PurchaseService(
        playStoreDb.purchaseDao(),
        server,
        client,
        delegateManager,
    )
    private val skuService = SkuService(client)
    /**
     * The app name is read once, at construction, and passed in with the customer provider,
     * product id and environment.
     */
    private val buyService = BuyService(
        client,
        delegateManager,
        customerProvider,
        productId,
        environment,
        getAppName(context)
    )
    private val subscriptionService = SubscriptionService()

    /**
     * getApplicationLabel returns a CharSequence, which is cast to String here.
     */
    private fun getAppName(context: Context): String {
        return context.packageManager.getApplicationLabel(context.applicationInfo) as String
    }

    fun manageSubscriptionInPlayStore(activity: Activity) =
        subscriptionService.manageSubscriptionInPlayStore(activity)

    fun getCachedPurchases() = purchaseService.getCachedPurchases()

    /**
     * Results reach the caller only through the suspending delegate, as a
     * QueryProductDetailsResponse.
     */
    suspend fun fetchInAppSkus(
        skus: List<String>,
        delegate: suspend (QueryProductDetailsResponse) -> Unit
    ) = skuService.fetchInAppSkus(skus, delegate)

    suspend fun fetchSubscriptionSkus(
        skus: List<String>,
        delegate: suspend (QueryProductDetailsResponse) -> Unit
    ) = skuService.fetchSubscriptionSkus(skus, delegate)

    suspend fun buyInApp(
        activity: Activity,
        params: BuyParams,
        delegate: PurchaseResponseDelegate
    ) = buyService.buyInApp(activity, params, delegate)

    suspend fun buySubscription(
        activity: Activity,
        params: BuyParams,
        delegate: PurchaseResponseDelegate
    ) = buyService.buySubscription(activity, params, delegate)

    /**
     * Restore outcomes are reported through the given PurchaseResponseDelegate, not returned.
     */
    suspend fun restorePurchases(delegate: PurchaseResponseDelegate) =
        purchaseService.restore(delegate)

    suspend fun getPurchases(onFinished: (inAppPurchases: List<PlayStorePurchase>) -> Unit) =
        purchaseService.getPurchases(onFinished)

    override suspend fun onSuccessfulBillingSetup() {
        delegateManager.successfulBillingSetup()
    }

    override suspend fun onBillingUnavailable() {
        delegateManager.billingUnavailable()
    }

    /**
     * Handles every purchase update from the client. On success, PURCHASED entries are processed
     * and PENDING entries are only reported as pending. Entries in any other state are dropped.
     * For example, states PURCHASED, PENDING, PURCHASED give two processed purchases and one
     * pending notice.
     */
    override suspend fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        FasterBillingGooglePlayStoreLogger.debug(
            "onPurchasesUpdated OK, purchases=${purchases?.size} ${purchases?.joinToString { "state=${it.purchaseState} products=${it.products}" }.orEmpty()}"
        )

        if (billingResult.isSuccessful()) {
            // A successful result with a null list ends here, and no delegate is notified.
            if (purchases == null) return
            val purchasesList = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            val pending = purchases.filter { it.purchaseState == Purchase.PurchaseState.PENDING }

            // The pending notices are sent only after process returns, because both are suspend
            // calls run in sequence.
            purchaseService.process(purchasesList.toList())
            processPendingPurchases(pending)
        } else {
            // On failure, one general purchasesUpdatedFail is sent first, then one purchaseFail
            // per purchase in the list. When the list is null, only the general failure is sent.
            FasterBillingGooglePlayStoreLogger.warn("Error on purchases updated with code ${billingResult.responseCode} - ${billingResult.debugMessage}.")
            delegateManager.purchasesUpdatedFail(billingResult)
            purchases?.map {
                // Every failed purchase gets the same fail code, derived from the shared response
                // code, and the same debug message. Only productId differs between them.
                PurchaseFailResponse(
                    purchaseFailCode = PurchaseFailCode.from(billingResult.responseCode),
                    errorMessage = billingResult.debugMessage,
                    productId = it.productId
                )
            }?.forEach {
                delegateManager.purchaseFail(it)
            }
        }
    }

    /**
     * Pending purchases never go to purchaseService. Each is only wrapped with reason
     * EXPECTED_PENDING_PURCHASE and passed to delegateManager.
     */
    private suspend fun processPendingPurchases(pendingPurchases: List<Purchase>) {
        pendingPurchases.forEach {
            FasterBillingGooglePlayStoreLogger.debug("Detected pending purchase in ${it.productId}")
            val response = PurchasePendingResponse(
                playStorePurchase = PlayStorePurchase.newInstance(it),
                reason = PurchasePendingReason.EXPECTED_PENDING_PURCHASE
            )
            delegateManager.purchasePending(response)
        }
    }

    /**
     * Only an OK code reaches processConsume. Any other code is just logged with the purchase
     * token, and no delegate hears about it.
     */
    override suspend fun onConsumeResponse(billingResult: BillingResult, purchase: Purchase) {
        FasterBillingGooglePlayStoreLogger.debug("Processing on consume response with code ${billingResult.responseCode}")
        if (billingResult.responseCode == BillingResponseCode.OK) {
            purchaseService.processConsume(
                billingResult,
                purchase
            )
        } else
            FasterBillingGooglePlayStoreLogger.warn("Error consuming purchase with token (${purchase.purchaseToken}) and response code ${billingResult.responseCode} (${billingResult.debugMessage})")
    }

    /**
     * Same pattern as consume: only an OK code reaches processAcknowledge, and other codes are
     * only logged.
     */
    override suspend fun onAcknowledgePurchaseResponse(billingResult: BillingResult, purchase: Purchase) {
        FasterBillingGooglePlayStoreLogger.debug("Processing on acknowledge response with code ${billingResult.responseCode}")
        if (billingResult.responseCode == BillingResponseCode.OK) {
            purchaseService.processAcknowledge(
                billingResult,
                purchase
            )
        } else
            FasterBillingGooglePlayStoreLogger.warn("Error on acknowledging some purchase response code ${billingResult.responseCode} (${billingResult.debugMessage})")
    }
}
