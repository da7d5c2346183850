/*
 * Relays each purchase-update failure to all subscribed observers in subscription order, through
 * one process-wide list that clear() empties.
 */
package com.drabeza.playkids.pkcore.billing.faster

import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchasesUpdatedFailResponse

object PurchaseUpdateFailHandler {

    private val listeners = mutableListOf<PurchaseUpdateFailObserver>()

    /**
     * Duplicates are kept, so an observer added twice is notified twice.
     */
    fun subscribe(publisher: PurchaseUpdateFailObserver): Boolean {
        return listeners.add(publisher)
    }

    fun clear() {
        listeners.clear()
    }

    fun onBillingPurchaseUpdateFail(response: PurchasesUpdatedFailResponse){
        listeners.map {
            it.onPurchaseFailHandler(response)
        }
    }
}
