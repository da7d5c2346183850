/*
 * Exposes Google Play Store billing as a process-wide singleton. Callers first call configure with
 * a token provider, a customer provider and an optional retry policy, then call getInstance. The
 * first getInstance call reads the product id, environment and billing platform id through the
 * context's metadata extension and builds a FasterPlayStoreService once. Every instance method
 * forwards to the PlayStoreBillingManager taken from that service, either directly or through its
 * delegateManager for setup and purchase callbacks. The providers, the retry policy, the cached
 * instance and a single-threaded coroutine dispatcher live in the companion and are shared across
 * the process.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import com.drabeza.faster.sdk.billing.client.BillingAuthenticationTokenProvider
import com.drabeza.faster.sdk.billing.client.BillingCustomerProvider
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseResponseDelegate
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchasesUpdatedFailResponse
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.purchase.PlayStorePurchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.RetryPolicy
import com.drabeza.faster.sdk.billing.integration.google.playstore.service.BuyParams
import com.drabeza.faster.sdk.billing.integration.google.playstore.service.FasterPlayStoreService
import com.drabeza.faster.sdk.billing.model.EntityKey
import com.drabeza.faster.sdk.billing.model.Environment
import com.drabeza.faster.sdk.extensions.metadata
import com.drabeza.faster.sdk.util.toUuidOrNull
import kotlin.jvm.JvmStatic
import kotlin.jvm.Synchronized
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

/**
 * The constructor is internal, so code outside the module gets an instance only through
 * getInstance.
 */
class FasterPlayStore internal constructor(service: FasterPlayStoreService) {
    /**
     * The manager is read from the service once at construction, and every call below goes to this
     * same object.
     */
    private val billingManager: PlayStoreBillingManager = service.billingManager

    companion object {
        /**
         * Both providers stay unset until configure runs, and getInstance checks them before use.
         */
        private lateinit var provider: BillingAuthenticationTokenProvider
        private lateinit var customerProvider: BillingCustomerProvider
        private const val BASE_METADATA_NAME = "com.drabeza.faster.sdk.billing.integration.google.playstore"
        private const val PRODUCT_ID_METADATA_NAME = "$BASE_METADATA_NAME.product_id"
        private const val ENVIRONMENT_METADATA_NAME = "$BASE_METADATA_NAME.environment"
        private const val BILLING_PLATFORM_METADATA_NAME = "$BASE_METADATA_NAME.billing_platform_id"
        private var instance: FasterPlayStore? = null
        /**
         * The default parameter of configure reuses this value, so calling configure without a
         * policy keeps whatever policy was set before.
         */
        private var retryPolicy: RetryPolicy = RetryPolicy.defaultPolicy()

        // Single-threaded dispatcher shared by the billing coroutines
        internal val fasterPlayStoreBillingCoroutineContext: ExecutorCoroutineDispatcher =
            Executors.newSingleThreadExecutor().asCoroutineDispatcher()

        /**
         * Values are only read when the instance is first built, so calling configure after
         * getInstance has created it changes nothing for that instance. It returns the companion
         * so getInstance can be chained after it.
         */
        @JvmStatic
        fun configure(
            provider: BillingAuthenticationTokenProvider,
            customerProvider: BillingCustomerProvider,
            retryPolicy: RetryPolicy = this.retryPolicy,
        ): Companion {
            this.provider = provider
            this.customerProvider = customerProvider
            this.retryPolicy = retryPolicy
            return this
        }

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FasterPlayStore {
            // If configure was never called, these checks throw IllegalArgumentException.
            require(this::provider.isInitialized) { "You must provide a billing authentication token provider!" }
            require(this::customerProvider.isInitialized) { "You must provide a billing customer provider!" }

            // Metadata is read only on the first successful call, and later calls ignore the
            // context they are given.
            if (instance == null) {
                val productId = requireNotNull(
                    value = context.applicationContext.metadata(PRODUCT_ID_METADATA_NAME),
                ) { "Faster billing product id is required" }
                // valueOf needs the text to match an Environment constant name exactly, and
                // otherwise throws IllegalArgumentException.
                val environment = requireNotNull(
                    value = context.applicationContext.metadata(ENVIRONMENT_METADATA_NAME),
                ) { "Faster billing environment is required" }.let(Environment::valueOf)
                // A value that toUuidOrNull turns into null raises the same error as a missing
                // entry.
                val billingPlatformEntityId = requireNotNull(
                    value = context.applicationContext.metadata(BILLING_PLATFORM_METADATA_NAME)?.toUuidOrNull(),
                ) { "Google Play Store billing platform id is required" }
                val entityKey = EntityKey(
                    productId = productId,
                    environment = environment,
                    billingPlatformEntityId = billingPlatformEntityId,
                )

                instance = FasterPlayStore(
                    service = FasterPlayStoreService(
                        context = context,
                        retryPolicy = retryPolicy,
                        provider = provider,
                        customerProvider = customerProvider,
                        productId = productId,
                        environment = environment,
                        entityKey = entityKey,
                    ),
                )
            }

            // The block above has just assigned instance while holding the lock, so it is non-null
            // here.
            return instance!!
        }
    }

    /**
     * Each read asks the manager again, and nothing is cached in this class.
     */
    val cachedPurchases: LiveData<List<PlayStorePurchase>>
        get() = billingManager.getCachedPurchases()

    suspend fun fetchInAppProducts(
        skus: List<String>,
        listener: suspend (QueryProductDetailsResponse) -> Unit,
    ) {
        billingManager.fetchInAppSkus(skus, listener)
    }

    suspend fun fetchSubscriptionProducts(
        skus: List<String>,
        delegate: suspend (QueryProductDetailsResponse) -> Unit,
    ) {
        billingManager.fetchSubscriptionSkus(skus, delegate)
    }

    suspend fun buyInApp(activity: Activity, params: BuyParams, delegate: PurchaseResponseDelegate) {
        billingManager.buyInApp(activity, params, delegate)
    }

    suspend fun buySubscription(activity: Activity, params: BuyParams, delegate: PurchaseResponseDelegate) {
        billingManager.buySubscription(activity, params, delegate)
    }

    suspend fun restore(delegate: PurchaseResponseDelegate) {
        billingManager.restorePurchases(delegate)
    }

    fun manageSubscriptionInPlayStore(activity: Activity) {
        billingManager.manageSubscriptionInPlayStore(activity)
    }

    /**
     * The setup and purchase callbacks are registered on the manager's delegateManager, not stored
     * here.
     */
    fun onBillingUnavailable(block: () -> Unit) {
        billingManager.delegateManager.onBillingUnavailable(block)
    }

    fun onSuccessfulBillingSetup(block: () -> Unit) {
        billingManager.delegateManager.onSuccessfulBillingSetup(block)
    }

    fun onPurchasesUpdatedFail(block: (PurchasesUpdatedFailResponse) -> Unit) {
        billingManager.delegateManager.onPurchasesUpdatedFail(block)
    }

    fun onPurchaseResponse(delegate: PurchaseResponseDelegate) {
        billingManager.delegateManager.onPurchaseResponse(delegate)
    }
}
