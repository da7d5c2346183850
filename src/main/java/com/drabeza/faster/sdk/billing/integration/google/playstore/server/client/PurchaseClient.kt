/*
 * Registers a purchase with the backend and returns the HTTP status with the parsed body when
 * there is one. Unlike the acquisitions client, it raises no exception of its own for failure
 * statuses. It works on the SDK response directly, without converting through toLocal.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.client

import com.drabeza.faster.sdk.billing.client.request.BillingRequestClient
import com.drabeza.faster.sdk.billing.integration.google.playstore.logger.FasterBillingGooglePlayStoreLogger
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.request.FasterBillingGooglePlayStoreServerAPI
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.request.PurchaseRegisterRequestBody
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.response.RegisterPurchaseResponseBody
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

class PurchaseClient internal constructor(private val requestClient: BillingRequestClient) {

    /**
     * first is the status code; second is non-null only when first is 201, so a 200 also comes
     * back with null.
     */
    fun register(request: PurchaseRegisterRequestBody): Pair<Int, RegisterPurchaseResponseBody?> {

        FasterBillingGooglePlayStoreLogger.debug("About to register purchase on faster $request")
        val response =
            requestClient.send(FasterBillingGooglePlayStoreServerAPI.REGISTER_PURCHASE_METHOD, "v1/integration/google-play/purchase", request)
        return when (response.code) {
            201 -> {
                // Uses the response's own Moshi when present, keeping any adapters registered on
                // it, otherwise a default instance.
                val adapter: JsonAdapter<RegisterPurchaseResponseBody> =
                    (response.moshi ?: Moshi.Builder().build()).adapter(RegisterPurchaseResponseBody::class.java)
                val responseBody: RegisterPurchaseResponseBody = response.toResponseBody(adapter)
                FasterBillingGooglePlayStoreLogger.debug("Purchase sucessfully registered on faster with response $responseBody")
                Pair(response.code, responseBody)
            }
            else -> {
                // The error body is parsed only to be logged; callers receive just the status code
                // and null.
                val errorResponseBody = response.toErrorResponseBody()
                FasterBillingGooglePlayStoreLogger.error("There was an error while registering purchase $errorResponseBody")
                Pair(response.code, null)
            }
        }
    }
}
