/*
 * Base type that callers extend to receive failure responses relayed by PurchaseUpdateFailHandler
 * to its subscribers.
 */
package com.drabeza.playkids.pkcore.billing.faster

import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchasesUpdatedFailResponse

abstract class PurchaseUpdateFailObserver {

    abstract fun onPurchaseFailHandler(message: PurchasesUpdatedFailResponse)

}
