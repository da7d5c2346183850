/*
 * Sends a Request against a base URL or fetches an HttpUrl, returning HttpResponse.
 */
package com.drabeza.faster.sdk.services.http.v1

import com.drabeza.faster.sdk.services.http.HttpResponse
import okhttp3.HttpUrl

interface HttpClient {
    fun send(request: Request, baseUrl: String): HttpResponse

    fun get(httpUrl: HttpUrl): HttpResponse
}
