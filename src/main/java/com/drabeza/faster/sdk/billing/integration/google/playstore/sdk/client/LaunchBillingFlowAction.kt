/*
 * Launches a purchase flow indirectly. execute wraps the activity and flow parameters into a
 * message for the client's launch handler, so the launch happens on that handler's looper after
 * execute returns.
 */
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
        val message = client.launchBillingFlowHandler.obtainMessage(PlayStoreClient.HANDLER_MESSAGE_CODE, args)
        message.sendToTarget() // Handled by the client's launchBillingFlowHandler.
    }
}
