package com.drabeza.faster.sdk.billing.integration.google.playstore.server

import com.android.billingclient.api.Purchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.logger.FasterBillingGooglePlayStoreLogger
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.extensions.productId
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.client.AcquisitionsClient
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.request.RegisterAcquisitionsRequestBody
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.request.SkuAcquisition
import java.util.UUID

/**
 * The billing server as the purchase service sees it. Purchases are registered as acquisitions of
 * this app's billing platform; the reply lists those registered.
 */
class PlayStoreServer internal constructor(
    private val acquisitionsClient: AcquisitionsClient,
    private val billingPlatformId: UUID,
) {

    /**
     * Throws what the acquisitions client throws (BillingSDKUnauthorizedPurchaseException on 401,
     * BillingSDKException otherwise). Acquisitions whose token was not sent are ignored.
     */
    fun registerPurchases(purchases: List<PurchaseToRegister>): List<RegisteredPurchase> {
        val request = RegisterAcquisitionsRequestBody(
            billingPlatformId = billingPlatformId,
            acquisitions = purchases.map {
                SkuAcquisition(
                    skuId = it.playStorePurchase.productId,
                    purchaseToken = it.playStorePurchase.purchaseToken,
                    priceCurrencyCode = it.skuIsoCurrencyCode,
                    priceAmountMicros = it.skuPriceMicros,
                )
            },
        )
        return acquisitionsClient.register(request).acquisitions.mapNotNull { acquisition ->
            purchases.firstOrNull { it.playStorePurchase.purchaseToken == acquisition.purchaseToken }?.let {
                RegisteredPurchase(
                    playStorePurchase = it.playStorePurchase,
                    skuType = acquisition.type.toSkuType(),
                    productId = acquisition.key.productId,
                    environment = acquisition.key.environment,
                    id = acquisition.key.billingPlatformEntityId,
                )
            }
        }
    }

    /**
     * The server has no endpoint for consumed or acknowledged purchases; these are only logged.
     */
    fun consumedPurchase(purchase: Purchase) {
        FasterBillingGooglePlayStoreLogger.debug("Purchase ${purchase.purchaseToken} consumed")
    }

    fun acknowledgedPurchase(purchase: Purchase) {
        FasterBillingGooglePlayStoreLogger.debug("Purchase ${purchase.purchaseToken} acknowledged")
    }
}
