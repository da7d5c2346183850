/*
 * Wraps the Google Play BillingClient so that callers use suspending calls that run on one shared
 * billing dispatcher. Before each public call or listener callback runs, the client starts a
 * connection if the BillingClient is not ready, then waits the policy's task delay. Callback-based
 * queries are turned into suspending results through CompletableDeferred. Setup, disconnect and
 * purchase-update callbacks are relaunched on the same dispatcher and passed to the delegate. A
 * failed setup or a disconnect triggers a reconnect with exponential backoff, counted by
 * retryCounter and capped by retryPolicy.maxRetry.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.drabeza.faster.sdk.billing.integration.google.playstore.FasterPlayStore
import com.drabeza.faster.sdk.billing.integration.google.playstore.logger.FasterBillingGooglePlayStoreLogger
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.delegates.PlayStoreClientDelegate
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.extensions.isSuccessful
import com.drabeza.faster.sdk.billing.integration.google.playstore.utils.launchCoroutine
import kotlin.math.pow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class PlayStoreClient(
    context: Context,
    internal val delegate: PlayStoreClientDelegate,
    private val retryPolicy: RetryPolicy
) : BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * This client is registered as the purchases-updated listener, so every purchase update
     * arrives in onPurchasesUpdated. Pending purchases are enabled for one-time products only.
     */
    internal val billingClient: BillingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .setListener(this)
        .build()
    /**
     * Both execute and launch run their work on this dispatcher, so the billing calls and
     * callbacks handled here share one execution context.
     */
    internal val coroutineContext: ExecutorCoroutineDispatcher = FasterPlayStore.fasterPlayStoreBillingCoroutineContext

    // The billing flow has to be started from the main thread
    internal val launchBillingFlowHandler = LaunchBillingFlowHandler(this, Looper.getMainLooper())

    /**
     * The action is given this client, which lets it reach the main-looper handler and the
     * delegate.
     */
    suspend fun launchBillingFlow(activity: Activity, billingFlowParams: BillingFlowParams) = execute {
        LaunchBillingFlowAction(activity, billingFlowParams, this).execute()
    }

    suspend fun queryProductDetails(
        @BillingClient.ProductType type: String,
        skus: List<String>,
        delegate: suspend (BillingResult, List<ProductDetails>) -> Unit
    ) = execute {
        // Every SKU in the list gets the same product type, so mixed in-app and subscription
        // lookups need separate calls.
        val products = skus.map { sku ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(type)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products).build()

        // The callback only completes the deferred. The delegate then runs on the billing
        // dispatcher once the result arrives, whatever the response code.
        val deferred = CompletableDeferred<Pair<BillingResult, List<ProductDetails>>>()
        billingClient.queryProductDetailsAsync(params) { billingResult, productDetails ->
            deferred.complete(billingResult to productDetails)
        }

        val (billingResult, productDetails) = deferred.await()
        delegate(billingResult, productDetails)
    }

    suspend fun queryPurchases(processPurchases: suspend (List<Purchase>) -> Unit) = execute {
        FasterBillingGooglePlayStoreLogger.debug("About to query purchases")
        val inAppPurchases = queryPurchasesAsync(BillingClient.ProductType.INAPP)
        FasterBillingGooglePlayStoreLogger.debug("Found inapp purchases $inAppPurchases")

        // When the subscriptions feature check fails, the subscription query is skipped and
        // contributes an empty list.
        val subscriptionPurchases = if (isSubscriptionSupported()) {
            queryPurchasesAsync(BillingClient.ProductType.SUBS)
        } else listOf()

        FasterBillingGooglePlayStoreLogger.debug("Found subscription purchases $subscriptionPurchases")

        // The combined list holds in-app purchases first, then subscriptions.
        processPurchases(inAppPurchases + subscriptionPurchases)
    }

    suspend fun acknowledgePurchase(purchase: Purchase) = execute {
        // execute returns before the acknowledgement finishes; the action reports the result to
        // the delegate.
        AcknowledgePurchaseAction(this, purchase).execute()
    }

    suspend fun consumePurchase(purchase: Purchase) = execute {
        // execute returns before the consumption finishes; the action reports the result to the
        // delegate.
        ConsumePurchaseAction(this, purchase).execute()
    }

    /**
     * The relaunched task can itself start a connection in withPlayStoreRetry. connect then waits
     * the backoff and calls startConnection again only if the client is still not ready.
     */
    override fun onBillingServiceDisconnected() {
        launch {
            connect()
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) = launch {
        // The action tells the delegate whether billing is set up or unavailable.
        BillingSetupFinishedAction(billingResult, this).execute()
        // Only a failed setup schedules another attempt. A successful setup does nothing further
        // here.
        if (!billingResult.isSuccessful()) {
            connect()
        }
    }


    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) = launch {
        delegate.onPurchasesUpdated(billingResult, purchases)
    }

    private suspend fun queryPurchasesAsync(
        @BillingClient.ProductType productType: String
    ): List<Purchase> {

        val deferred = CompletableDeferred<Pair<BillingResult, List<Purchase>>>()
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(productType).build()

        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            deferred.complete(billingResult to purchases)
        }

        val (billingResult, purchases) = deferred.await()
        // Any non-OK response becomes an empty list, so callers cannot tell a failed query from an
        // account with no purchases.
        return if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases
        } else {
            listOf()
        }
    }

    /**
     * The caller is suspended until the task finishes on the billing dispatcher. launch, by
     * contrast, returns immediately, which suits the listener callbacks.
     */
    private suspend fun execute(task: suspend () -> Unit) {
        withContext(coroutineContext) {
            withPlayStoreRetry(task)
        }
    }

    private fun launch(task: suspend () -> Unit) {
        coroutineContext.launchCoroutine {
            withPlayStoreRetry(task)
        }
    }

    /**
     * The task runs after the delay even if the connection has not finished setting up. Nothing
     * here waits for onBillingSetupFinished.
     */
    private suspend fun withPlayStoreRetry(task: suspend () -> Unit) {
        // Give the connection some time to be established before running the task
        if (connectToPlayBillingService()) {
            delay(retryPolicy.taskDelay)
        }

        task()
    }

    private suspend fun connect() {
        withContext(coroutineContext) {
            // The counter is shared across all reconnection attempts, from disconnects and failed
            // setups alike. Once it reaches maxRetry, connect stops trying.
            val retryCount = retryCounter.getAndIncrement()
            if (retryCount < retryPolicy.maxRetry) {
                // Exponential backoff between reconnection attempts
                delay((2f.pow(retryCount) * retryPolicy.baseDelayMillis).toLong())
                connectToPlayBillingService()
            }
        }
    }

    /**
     * Returns true only when a new connection was started, which is what makes withPlayStoreRetry
     * add its delay. It returns false when the client is already ready.
     */
    private fun connectToPlayBillingService(): Boolean {
        FasterBillingGooglePlayStoreLogger.info("About to connect to Google Play Billing Service")
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }

    private fun isSubscriptionSupported(): Boolean {
        val successful = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).isSuccessful()
        if (!successful) {
            FasterBillingGooglePlayStoreLogger.warn("Error while verifying if subscriptions are supported")
        }
        return successful
    }

    /**
     * Holds the running count of reconnection attempts that connect reads and increments.
     */
    internal val retryCounter = RetryCounter()

    /**
     * Pairs the activity with the flow parameters so both can travel as a single value.
     */
    internal data class LaunchBillingFlowParams(
        val activity: Activity,
        val billingFlowParams: BillingFlowParams
    )

    companion object {
        internal const val HANDLER_MESSAGE_CODE = 0
    }
}
