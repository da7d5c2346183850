/*
 * Wraps a CoreOkHttpClient behind the HttpClient interface, and send simply delegates to it. One
 * shared instance is handed out, built on the first getInstance call from the context's
 * FasterCredentials and the given configuration.
 */
package com.drabeza.faster.sdk.services.http.v2

import android.content.Context
import com.drabeza.faster.sdk.FasterCredentials
import com.drabeza.faster.sdk.services.http.CoreOkHttpClient
import com.drabeza.faster.sdk.services.http.HttpConfiguration
import com.drabeza.faster.sdk.services.http.HttpResponse

class OkHttpClient private constructor(private val client: CoreOkHttpClient) : HttpClient {
    override fun send(request: Request, baseUrl: String): HttpResponse {
        return this.client.send(request, baseUrl)
    }

    companion object {
        private var instance: OkHttpClient? = null

        /**
         * Synchronized so that concurrent first calls build only one client. After that, the
         * context and httpConfiguration arguments are ignored and the existing instance is
         * returned.
         */
        @Synchronized
        fun getInstance(
            context: Context,
            httpConfiguration: HttpConfiguration = HttpConfiguration(),
        ): OkHttpClient {
            if (this.instance == null) {
                val client =
                    CoreOkHttpClient(
                        credentials = FasterCredentials.getInstance(context),
                        httpConfiguration = httpConfiguration,
                        context = context,
                    )
                this.instance = OkHttpClient(client = client)
            }
            return this.instance!!
        }
    }
}
