/*
 * The one path every account service uses to reach the account server. send builds a Request
 * against the fixed base URL, throws on a non-2xx answer, and decodes a successful body with Moshi
 * into the class the caller asks for.
 */
package com.drabeza.faster.sdk.account.service

import com.drabeza.faster.sdk.exception.FasterSDKException
import com.drabeza.faster.sdk.services.http.isSuccessful
import com.drabeza.faster.sdk.services.http.v2.HttpClient
import com.drabeza.faster.sdk.services.http.v2.HttpMethod
import com.drabeza.faster.sdk.services.http.v2.Request
import com.drabeza.faster.sdk.services.http.v2.RequestBody
import com.drabeza.faster.sdk.util.fasterMoshiBuilder

/**
 * Sends account requests to the account server and reads the answer as [type]. A non-2xx answer
 * throws with the server's error description.
 */
internal class AccountRequestClient(private val httpClient: HttpClient) {

    fun <T : Any> send(method: HttpMethod, path: String, body: RequestBody?, type: Class<T>): T {
        val response = httpClient.send(Request(method = method, path = path, body = body), BASE_URL)
        // The server's error description becomes the exception message. When the server gives
        // none, the status is used instead, e.g. "Account server answered 503".
        if (!response.isSuccessful()) {
            throw FasterSDKException(response.toErrorResponseBody().description ?: "Account server answered ${response.code}")
        }
        // Uses the response's own Moshi instance when it has one; otherwise it builds the SDK's
        // default one.
        return response.toResponseBody((response.moshi ?: fasterMoshiBuilder().build()).adapter(type))
    }

    companion object {
        private const val BASE_URL = "https://account.api.example/"
    }
}
