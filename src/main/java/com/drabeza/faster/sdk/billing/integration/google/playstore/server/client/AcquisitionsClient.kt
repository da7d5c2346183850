/*
 * Registers acquisitions with the backend and turns the HTTP result into a parsed response body or
 * an exception. register sends the request through the BillingRequestClient. It converts the SDK
 * response with toLocal into the nested HttpResponse, then branches on the status code.
 * HttpResponse carries the raw body and an optional Moshi instance. Its parsing helpers fall back
 * to a default Moshi when none was supplied.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.client

import com.drabeza.faster.sdk.billing.client.request.BillingRequestClient
import com.drabeza.faster.sdk.billing.exception.BillingSDKException
import com.drabeza.faster.sdk.billing.exception.BillingSDKUnauthorizedPurchaseException
import com.drabeza.faster.sdk.billing.integration.google.playstore.logger.FasterBillingGooglePlayStoreLogger
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.request.FasterBillingGooglePlayStoreServerAPI
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.request.RegisterAcquisitionsRequestBody
import com.drabeza.faster.sdk.billing.integration.google.playstore.server.response.RegisterAcquisitionsResponseBody
import com.drabeza.faster.sdk.exception.FasterSDKException
import com.drabeza.faster.sdk.services.http.ErrorResponseBody
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.net.HttpURLConnection

class AcquisitionsClient internal constructor(private val requestClient: BillingRequestClient) {

    fun register(request: RegisterAcquisitionsRequestBody): RegisterAcquisitionsResponseBody {

        FasterBillingGooglePlayStoreLogger.debug("About to register acquisitions on faster $request")

        val response =
            requestClient.send(FasterBillingGooglePlayStoreServerAPI.REGISTER_ACQUISITIONS_METHOD, "v1/integration/google-play/acquisitions", request)
                .toLocal()
        // Any code from 200 through 299 counts as success. 401 becomes the unauthorized exception,
        // and every other code, including 3xx, becomes BillingSDKException.
        when (response.code) {
            in 200..299 -> {
                FasterBillingGooglePlayStoreLogger.debug("Acquisitions sucessfully registered on faster with response ${response.body}")
                return response.toResponseBody<RegisterAcquisitionsResponseBody>()
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                // If the error body cannot be parsed as ErrorResponseBody, FasterSDKException is
                // thrown instead of the unauthorized exception.
                val errorResponseBody = response.toErrorResponseBody()
                FasterBillingGooglePlayStoreLogger.error("Unauthorized error while registering acquisition $errorResponseBody")
                throw BillingSDKUnauthorizedPurchaseException(errorResponseBody.description)
            }
            else -> {
                val errorResponseBody = response.toErrorResponseBody()
                FasterBillingGooglePlayStoreLogger.error("There was an error while registering acquisition $errorResponseBody")
                throw BillingSDKException(errorResponseBody.description)
            }
        }
    }

    data class HttpResponse(
        val code: Int,
        val body: String?,
        val latency: Long? = null,
        val moshi: Moshi? = null
    ) {

        /**
         * Throws FasterSDKException when body is null, or when the adapter yields null, as for the
         * JSON literal null. Malformed JSON surfaces whatever the adapter itself throws.
         */
        fun <T> toResponseBody(adapter: JsonAdapter<T>): T {
            return adapter.fromJson(body ?: throw FasterSDKException("Response body should not be null")) ?: throw FasterSDKException(
                "Error while parsing response json"
            )
        }

        /**
         * Reified T lets the adapter be built from T's class at each call site. Being public
         * inline, this may only use public members, so moshi and the adapter overload must stay
         * public.
         */
        inline fun <reified T> toResponseBody(): T {
            val moshi = moshi ?: Moshi.Builder().build()
            val jsonAdapter = moshi.adapter(T::class.java)
            return toResponseBody(jsonAdapter)
        }

        /**
         * Error bodies go through the same null checks, so a missing error body raises
         * FasterSDKException rather than the billing exception the caller expects.
         */
        fun toErrorResponseBody(): ErrorResponseBody {
            val moshi = moshi ?: Moshi.Builder().build()
            val jsonAdapter = moshi.adapter(ErrorResponseBody::class.java)
            return toResponseBody(jsonAdapter)
        }
    }
}

// Converts the SDK's HTTP response into this client's own response type
internal fun com.drabeza.faster.sdk.services.http.HttpResponse.toLocal() =
    AcquisitionsClient.HttpResponse(code, body, latency, moshi)
