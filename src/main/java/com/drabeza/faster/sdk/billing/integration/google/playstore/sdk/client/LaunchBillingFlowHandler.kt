/*
 * Handles messages posted to the client's launch handler by starting the billing flow on the
 * handler's looper.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client

import android.os.Handler
import android.os.Looper
import android.os.Message

internal class LaunchBillingFlowHandler(
    private val client: PlayStoreClient,
    looper: Looper
) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        // The message code is not checked, so msg.obj must be a LaunchBillingFlowParams or the
        // cast throws.
        val params = msg.obj as PlayStoreClient.LaunchBillingFlowParams
        client.billingClient.launchBillingFlow(params.activity, params.billingFlowParams)
    }
}
