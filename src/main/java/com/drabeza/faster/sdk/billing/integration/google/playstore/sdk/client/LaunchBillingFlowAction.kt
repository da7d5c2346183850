package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client

import android.app.Activity

import com.android.billingclient.api.BillingFlowParams

internal class LaunchBillingFlowAction(
    private val activity: Activity,
    private val billingFlowParams: BillingFlowParams,
    private val client: PlayStoreClient,
) {

    fun execute() {
        val args = PlayStoreClient.LaunchBillingFlowParams(activity, billingFlowParams)
        // The handler ignores the message code, so 0 has no meaning there.
        val message = client.launchBillingFlowHandler.obtainMessage(0, args)
        // The billing flow starts on the handler's looper thread, not the caller's.
        message.sendToTarget() // Handled by the client's launchBillingFlowHandler.
    }
}
