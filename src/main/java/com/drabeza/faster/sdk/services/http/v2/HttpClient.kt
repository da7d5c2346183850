/*
 * Like the v1 client, but with only send: a Request against a base URL.
 */
package com.drabeza.faster.sdk.services.http.v2

import com.drabeza.faster.sdk.services.http.HttpResponse

interface HttpClient {
    fun send(request: Request, baseUrl: String): HttpResponse
}
