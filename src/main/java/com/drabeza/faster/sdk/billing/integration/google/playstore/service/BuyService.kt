package com.drabeza.faster.sdk.billing.integration.google.playstore.service

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.drabeza.faster.sdk.billing.client.BillingCustomerProvider
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PlayStoreBillingDelegateManager
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseFailCode
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseFailResponse
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseResponseDelegate
import com.drabeza.faster.sdk.billing.integration.google.playstore.logger.FasterBillingGooglePlayStoreLogger
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.PlayStoreClient
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.extensions.isSuccessful
import com.drabeza.faster.sdk.billing.model.Environment

/**
 * Starts the Play purchase flow for one product. The delegate is kept for the product and hears the
 * outcome when Play reports the purchase; a product the store does not know fails at once.
 */
internal class BuyService(
    private val client: PlayStoreClient,
    private val delegateManager: PlayStoreBillingDelegateManager,
    private val customerProvider: BillingCustomerProvider,
    private val productId: String,
    private val environment: Environment,
    private val appName: String,
) {

    suspend fun buyInApp(activity: Activity, params: BuyParams, delegate: PurchaseResponseDelegate) =
        buy(activity, BillingClient.ProductType.INAPP, params, delegate)

    suspend fun buySubscription(activity: Activity, params: BuyParams, delegate: PurchaseResponseDelegate) =
        buy(activity, BillingClient.ProductType.SUBS, params, delegate)

    private suspend fun buy(activity: Activity, type: String, params: BuyParams, delegate: PurchaseResponseDelegate) {
        FasterBillingGooglePlayStoreLogger.debug("$appName buying ${params.sku} ($type) for product $productId in $environment")
        // This is registered before the details query, so the delegate is already stored when the
        // query callback reports a failure under this sku.
        delegateManager.onPurchaseResponse(params.sku, delegate)

        client.queryProductDetails(type, listOf(params.sku)) { billingResult, productDetails ->
            val details = productDetails.firstOrNull { it.productId == params.sku }
            // Failure is either an unsuccessful result or a missing product. A successful query
            // that lacks the sku yields SKU_NOT_FOUND; otherwise the code comes from
            // PurchaseFailCode.from(responseCode). In both cases debugMessage becomes
            // errorMessage.
            if (!billingResult.isSuccessful() || details == null) {
                delegateManager.purchaseFail(
                    PurchaseFailResponse(
                        purchaseFailCode = if (billingResult.isSuccessful()) PurchaseFailCode.SKU_NOT_FOUND else PurchaseFailCode.from(billingResult.responseCode),
                        errorMessage = billingResult.debugMessage,
                        productId = params.sku
                    )
                )
            } else {
                // Only reached with details for the requested sku. The outcome of the purchase
                // itself arrives later through the client's purchase updates, not here.
                client.launchBillingFlow(activity, billingFlowParams(details))
            }
        }
    }

    /**
     * In-app products have no subscription offers, so no offer token is set for them. For
     * subscriptions, the first offer's token is used, matching the price PlayStoreSku shows.
     */
    private fun billingFlowParams(details: ProductDetails): BillingFlowParams {
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .apply { details.subscriptionOfferDetails?.firstOrNull()?.let { setOfferToken(it.offerToken) } }
            .build()
        // The customer id is read at the moment the flow is built, so it reflects the customer
        // current at purchase time.
        return BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .setObfuscatedAccountId(customerProvider.retrieveCustomer().toString())
            .build()
    }
}
