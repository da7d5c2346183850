/*
 * Wraps an HttpClient so every billing call goes to one fixed billing base URL. It builds a
 * Request from the method, path and optional body, and turns any exception raised while building
 * or sending it into a BillingSDKException.
 */
package com.drabeza.faster.sdk.billing.client.request

import com.drabeza.faster.sdk.billing.exception.BillingSDKException
import com.drabeza.faster.sdk.services.http.HttpResponse
import com.drabeza.faster.sdk.services.http.v2.HttpClient
import com.drabeza.faster.sdk.services.http.v2.HttpMethod
import com.drabeza.faster.sdk.services.http.v2.Request
import com.drabeza.faster.sdk.services.http.v2.RequestBody

internal open class BillingRequestClient(
    private val httpClient: HttpClient,
) {
    fun send(
        method: HttpMethod,
        path: String,
        body: RequestBody? = null,
    ): HttpResponse = try {
        val request = Request(
            method = method,
            path = path,
            body = body,
        )

        httpClient.send(
            request = request,
            baseUrl = "https://billing.api.example/",
        )
    } catch (exception: Exception) {
        throw BillingSDKException(message = "Error while sending request", exception = exception)
    }
}
