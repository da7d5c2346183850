/*
 * Adapts the Flexion SDK to the IStore interface. The constructor starts application init and the
 * startup flow. When the startup flow succeeds, it builds the billing service from skuList and
 * loads the returned items into the products manager. It then replays any existing purchases and
 * reports which SKUs did not load, and only after that marks the store initialized. Each purchase
 * result, whether replayed or new, goes through onPurchaseResult. That method routes it by result
 * code to a success, cancel or failure handler, and each handler reports to analytics and then to
 * the listener. SKU updates replace or extend skuList and push new item definitions to the billing
 * service if one exists.
 */
package com.beltatia.platform.services.purchases.flexion

import android.app.Activity
import android.content.Context

import com.flexionmobile.fdk.BillingService
import com.flexionmobile.fdk.FLX
import com.flexionmobile.fdk.ItemDefinition
import com.flexionmobile.fdk.ItemType
import com.flexionmobile.fdk.PurchaseResult
import com.flexionmobile.fdk.PurchaseResultCode
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.IStore
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.Purchase
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.ReceiptType
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics

class FlexionStore(
    val context: Context,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesListener: PurchasesListener,
    private val flexionProductsManager: FlexionProductsManager,
    private val flexionChannelRetriever: IFlexionChannelRetriever,
    private var skuList: Set<String>
) : IStore {
    /**
     * Set only at the end of the billing service onSuccess callback, after products are loaded and
     * existing purchases are replayed; requestPurchase refuses to run until then.
     */
    private var isInitialized = false
    /**
     * Stays null until billing service creation succeeds, so the refresh calls in updateInstance
     * and requestNewProducts do nothing before that.
     */
    private var billingService: BillingService? = null

    init {
        // The result of application init is only logged; a failure here does not disable
        // purchases, because only the startup flow below gates billing.
        FLX.initApplication()
            .context(context.applicationContext)
            .onSuccess {
                Logger.log(this, "Flexion application initialized!")
            }
            .onError {
                Logger.log(this, "Flexion application initialization failed: ${it?.message()}")
            }
            .start()

        // The cast throws ClassCastException if the store is built with a non-Activity context,
        // and the billing service is created from this same context.
        FLX.initStartupFlow()
            .activity(context as Activity)
            .onSuccess { initResult ->
                Logger.log(this, "Flexion initialized successfully. Initializing Billing Service...")
                createBillingService(context)
            }
            .onError { initResult ->
                purchasesListener.onPurchasesDisabled(initResult?.message() ?: "unknown")
                Logger.log(this, "Flexion initialized failed: ${initResult?.message()}")
            }.start()
    }

    private fun createBillingService(activity: Activity) {
        // Every SKU is registered as an in-app item; the purchase listener sends later results
        // through the same onPurchaseResult path as the replayed ones.
        FLX.createBillingService(activity)
            .itemDefinitions(getItemDefinitions())
            .purchaseListener { purchaseResult ->
                onPurchaseResult(purchaseResult)
            }
            .onSuccess {
                billingService = it.getBillingService()
                // Each SDK item becomes a ProductInfo, with the micros price widened to Long, and
                // replaces what the products manager held.
                flexionProductsManager.setProducts(it.getItems().map { product ->
                    ProductInfo(
                        product.getId(),
                        product.getPrice(),
                        product.getPriceAmountMicros().toLong(),
                        product.getTitle(),
                        product.getPriceCurrencyCode(),
                    )
                })

                // Purchases the SDK already holds are replayed before isInitialized is set, so
                // each one is finished and reported to analytics and the listener like a new
                // purchase.
                it.getPurchases().forEach { purchaseResult ->
                    onPurchaseResult(purchaseResult)
                }

                // Runs after setProducts so that getNotLoadedSkus compares against the freshly
                // loaded products.
                purchasesListener.onProductsUpdateFinished(getNotLoadedSkus())

                isInitialized = true
                Logger.log(this, "Flexion Billing Service initialization success!")
            }
            .onError {
                Logger.log(this, "Flexion Billing Service initialization failed! ${it?.message()}")
                purchasesListener.onPurchasesDisabled(it?.message() ?: "unknown")
            }
            .start()
    }

    private fun getItemDefinitions(): List<ItemDefinition> {
        return skuList.map { ItemDefinition.of(ItemType.IN_APP, it) }
    }

    /**
     * Keeps the configured SKUs that have no loaded product, in skuList order; for example,
     * skuList {a, b, c} with loaded products [a, c] gives [b].
     */
    private fun getNotLoadedSkus(): List<String> {
        val productIdsList = getProductsList().map { it.sku }
        return skuList.filter { productId ->
            productIdsList.find { it == productId } == null
        }
    }

    override fun requestProducts() {
        // no-op, Flexion does not query products via a separate request; it is loaded at startup
    }

    private fun onPurchaseResult(purchaseResult: PurchaseResult) {
        val resultCode = purchaseResult.getResultCode()

        Logger.log(this, "onPurchasesUpdated resultCode: $resultCode")

        // INCOMPLETE is handled like SUCCESS, and every code other than USER_CANCELLED, including
        // PENDING, goes to the failure handler.
        when (resultCode) {
            PurchaseResultCode.SUCCESS,
            PurchaseResultCode.INCOMPLETE -> {
                onPurchaseResultSuccess(purchaseResult)
            }

            PurchaseResultCode.USER_CANCELLED -> {
                onPurchaseResultCanceled(purchaseResult)
            }

            else -> {
                onPurchaseResultFailed(purchaseResult)
            }
        }
    }

    private fun onPurchaseResultSuccess(purchaseResult: PurchaseResult) {
        Logger.log(this, "onPurchasesResult: Success")
        // The transaction is finished here for every success, which is why the public
        // finishTransaction override does nothing.
        purchaseResult.finishTransaction()

        val purchase = purchaseResult.toDomain()

        purchasesAnalytics.onPaymentSucceeded(
            purchase.sku,
            purchase.orderId,
            purchase.purchaseTime,
            getStoreProvider(),
            null
        )
        purchasesAnalytics.onPurchaseSucceeded(purchase.sku)

        purchasesListener.onPurchaseSuccess(purchase)
    }

    private fun onPurchaseResultCanceled(purchaseResult: PurchaseResult) {
        Logger.log(this, "onPurchasesResult: Canceled")

        val purchaseErrorResult = PurchaseErrorResult(
            sku = purchaseResult.getItemDefinition().getItemId(),
            type = PurchaseErrorType.USER_CANCELED,
            errorMessage = "User canceled the purchase of ${purchaseResult.getItemDefinition().getItemId()}"
        )

        // A cancel is reported to analytics as both a cancel and a purchase failure, but not as a
        // payment failure.
        purchasesAnalytics.onPurchaseCanceled(purchaseErrorResult.sku)

        purchasesAnalytics.onPurchaseFailed(
            purchaseErrorResult.sku,
            purchaseErrorResult.type.errorCode,
            purchaseErrorResult.errorMessage
        )

        purchasesListener.onPurchaseError(purchaseErrorResult)
    }

    private fun onPurchaseResultFailed(purchaseResult: PurchaseResult) {
        Logger.log(this, "onPurchasesResult: Failed")

        // PENDING is the only code that maps to PURCHASE_PENDING; all other failure codes map to
        // FAILED, and the SDK description becomes the error message.
        val purchaseErrorResult = PurchaseErrorResult(
            sku = purchaseResult.getItemDefinition().getItemId(),
            type = if (purchaseResult.getResultCode() == PurchaseResultCode.PENDING) {
                PurchaseErrorType.PURCHASE_PENDING
            } else {
                PurchaseErrorType.FAILED
            },
            errorMessage = purchaseResult.getDescription()
        )

        purchasesAnalytics.onPaymentFailed(
            purchaseErrorResult.sku,
            purchaseErrorResult.type.errorCode,
            purchaseErrorResult.errorMessage
        )

        purchasesAnalytics.onPurchaseFailed(
            purchaseErrorResult.sku,
            purchaseErrorResult.type.errorCode,
            purchaseErrorResult.errorMessage
        )

        purchasesListener.onPurchaseError(purchaseErrorResult)
    }

    override fun requestPurchase(sku: String, activity: Activity, gameLocation: String) {
        // Before initialization, the listener gets a FAILED error and no purchase-started
        // analytics event is sent.
        if (!isInitialized) {
            Logger.log(this, "Cannot request purchase while Flexion is not fully initialized!")
            purchasesListener.onPurchaseError(
                PurchaseErrorResult(
                    sku,
                    PurchaseErrorType.FAILED,
                    "Flexion has not initialized yet."
                )
            )
            return
        }

        purchasesAnalytics.onPurchaseStarted(
            sku,
            gameLocation,
            getStoreProvider(),
            null
        )

        Logger.log(this, "Requesting purchase; productId=$sku")

        // A successful start only means the purchase flow opened; the outcome arrives later
        // through the purchase listener set in createBillingService.
        billingService
            ?.purchase(ItemDefinition.of(ItemType.IN_APP, sku))
            ?.developerPayload("")
            ?.onSuccess {
                Logger.log(this, "Flexion purchase initiated!")
            }
            ?.onError {
                // This reports a failure to start the flow and bypasses the analytics failure
                // events sent by the result handlers.
                purchasesListener.onPurchaseError(
                    PurchaseErrorResult(
                        sku,
                        PurchaseErrorType.FAILED,
                        it?.message() ?: "unknown"
                    )
                )
                Logger.log(this, "Flexion purchase failed to initiate! ${it?.message()}")
            }
            ?.start()
    }

    override fun requestSubscription(sku: String, activity: Activity, gameLocation: String, idToReplace: String?) {
        // no-op: subscriptions are not supported by this store.
    }

    override fun restorePurchases() {
        // no-op: restoration is handled automatically in onSuccess
    }

    override fun getProductsList(): List<ProductInfo> {
        return flexionProductsManager.getProducts()
    }

    fun getStoreUrl(): String {
        // Public counterpart of getStoreProvider; it also resolves through the channel retriever
        // for the stored context.
        return flexionChannelRetriever.getStoreUrl(context)
    }

    private fun getStoreProvider(): String {
        return flexionChannelRetriever.getStoreProvider(context)
    }

    override fun updateInstance(
        productsList: Set<String>,
        consumablesList: Set<String>,
        enabledServicesList: Set<String>
    ) {
        // The whole SKU set is replaced, and the consumable and enabled-service sets are ignored;
        // if the billing service does not exist yet, createBillingService later picks up the new
        // set.
        skuList = productsList
        billingService?.refreshItemDefinitions(getItemDefinitions())
    }

    override fun requestNewProducts(newProductsList: Set<String>, newConsumablesList: Set<String>) {
        // Set union removes duplicates; for example, {a, b} plus {b, c} gives {a, b, c}, and the
        // full set is sent again.
        skuList = skuList + newProductsList
        billingService?.refreshItemDefinitions(getItemDefinitions())
    }

    override fun finishTransaction(sku: String, isRestore: Boolean) {
        // no-op: transactions are already finished in onPurchaseResultSuccess
    }

    private fun PurchaseResult.toDomain(): Purchase {
        // The receipt is marked SANDBOX only when the channel retriever reports the provider
        // "test_mode"; any other value gives PRODUCTION.
        val type = if (getStoreProvider() == "test_mode") ReceiptType.SANDBOX else ReceiptType.PRODUCTION
        return Purchase(
            getItemDefinition().getItemId(),
            getPurchase().getOrderId(),
            getPurchase().getItem().getPriceCurrencyCode(),
            getPurchase().getPurchaseTime().time,
            type,
            0L,
            getPurchase().getPurchaseJson(),
            getPurchase().getSignature(),
        )
    }
}
