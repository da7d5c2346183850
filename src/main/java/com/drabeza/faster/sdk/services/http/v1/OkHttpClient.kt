/*
 * Builds one shared OkHttp client from an HttpConfiguration and credentials, and uses it to send
 * v1 Request objects. getInstance creates the single instance on its first call, after TLS support
 * and server URLs are loaded. send turns a Request into an OkHttp request with a gzipped JSON body
 * and runs it, while get runs a plain GET. executeRequest turns both paths into an HttpResponse
 * holding the status code, the body text and the elapsed milliseconds, and folds any exception
 * into status code 0.
 */
package com.drabeza.faster.sdk.services.http.v1

import android.content.Context
import android.os.SystemClock

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.drabeza.faster.sdk.FasterCredentials
import com.drabeza.faster.sdk.extensions.installTlsSupportIfNeeded
import com.drabeza.faster.sdk.extensions.Tls12SocketFactory
import com.drabeza.faster.sdk.services.http.HttpConfiguration
import com.drabeza.faster.sdk.services.http.HttpResponse
import com.drabeza.faster.sdk.services.http.ServerUrl
import com.drabeza.faster.sdk.services.http.interceptor.CredentialSignerInterceptor
import com.drabeza.faster.sdk.services.http.interceptor.LogoDownloadInterceptor
import com.drabeza.faster.sdk.services.http.interceptor.SSLHandshakeInterceptor
import com.drabeza.faster.sdk.util.gzipped
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.OkHttpClient as OkClient

@Deprecated("No longer supported, replace with com.drabeza.faster.sdk.services.http.v2.OkHttpClient")
class OkHttpClient private constructor(
    credentials: FasterCredentials,
    configuration: HttpConfiguration,
    moshi: Moshi,
) : HttpClient {
    private val mapJsonAdapter: JsonAdapter<Map<String, Any?>> = moshi.adapter<Map<String, Any?>>(Map::class.java)
    private val client: OkClient

    companion object {
        private const val HTTP_UNKNOWN_ERROR = 0
        /**
         * Holds the single client; once it is set, later getInstance calls return it and ignore
         * their configuration, credentials and moshi arguments.
         */
        private var instance: OkHttpClient? = null

        @Synchronized
        fun getInstance(
            context: Context,
            httpConfiguration: HttpConfiguration = HttpConfiguration(),
            credentials: FasterCredentials = FasterCredentials.getInstance(context),
            moshi: Moshi
        ): OkHttpClient {
            instance?.let { return it }
            // Runs before construction, so TLS support and server URLs are in place before the
            // client is built.
            installTlsSupportIfNeeded(context)
            ServerUrl.load(context)
            instance = OkHttpClient(credentials, httpConfiguration, moshi)
            return instance!!
        }
    }

    init {
        val builder = OkClient()
            .newBuilder()
        configuration.cache?.let {
            builder.cache(Cache(it.file, it.size))
        }

        // Application interceptors run in the order they are added, so CredentialSignerInterceptor
        // sees each call before LogoDownloadInterceptor; the latter gets a reference to
        // sendBasicRequest bound to this instance.
        val httpBuilder =
            builder
                .connectTimeout(configuration.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(configuration.readTimeout, TimeUnit.SECONDS)
                .writeTimeout(configuration.writeTimeout, TimeUnit.SECONDS)
                .retryOnConnectionFailure(configuration.shouldRetry)
                .addNetworkInterceptor(SSLHandshakeInterceptor())
                .addInterceptor(CredentialSignerInterceptor(credentials))
                .addInterceptor(LogoDownloadInterceptor(credentials, ::sendBasicRequest))

        client = Tls12SocketFactory.enableTls12(addLogger(httpBuilder)).build()
        Log.config("Service loaded: HTTP Client")
    }

    override fun send(request: Request, baseUrl: String): HttpResponse {
        val newRequest = buildRequest(request, baseUrl)
        return executeRequest(newRequest)
    }

    private fun buildRequest(
        request: Request,
        baseUrl: String
    ): okhttp3.Request {
        // The URL is joined by plain string concatenation: for example, a resolved base with no
        // trailing slash and the path "/items" give "<base>/items".
        val httpRequest = okhttp3.Request.Builder()
            .url(ServerUrl.resolve(baseUrl) + request.path)
            .method(
                request.method.name,
                gzipRequestBody(
                    request
                )
            )
            .header("Content-Encoding", "gzip")

        // Headers are appended, not replaced, so a duplicate key produces two header lines.
        request.headers?.forEach { (key, value) ->
            httpRequest.addHeader(key, value)
        }
        return httpRequest.build()
    }

    /**
     * Unlike send, this returns the raw OkHttp Response and lets exceptions propagate; the caller
     * owns the response and its body.
     */
    internal fun sendBasicRequest(
        request: Request,
        baseUrl: String
    ): Response {
        val newRequest = buildRequest(request, baseUrl)
        return FirebasePerfOkHttpClient.execute(client.newCall(newRequest))
    }

    override fun get(httpUrl: HttpUrl): HttpResponse {
        val request = okhttp3.Request.Builder()
            .url(httpUrl)
            .method("GET", null)
            .build()
        return executeRequest(request)
    }

    /**
     * Returns null when the request has no body. Otherwise it writes the map to JSON,
     * gzip-compresses it and sends it as application/json.
     */
    private fun gzipRequestBody(request: Request): RequestBody? =
        request.body?.let { body ->
            val bodyJson = mapJsonAdapter.toJson(body)
            Log.debug(bodyJson)
            val compressedBytes = bodyJson.toByteArray().gzipped()
            compressedBytes.toRequestBody("application/json".toMediaType())
        }


    private fun executeRequest(request: okhttp3.Request): HttpResponse {
        // elapsedRealtime is monotonic milliseconds, so wall-clock changes don't affect the
        // duration; for example, a start of 1000 and an end of 1250 report 250.
        val startTime = SystemClock.elapsedRealtime()
        return try {
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            val endTime = SystemClock.elapsedRealtime()

            // string() reads the whole body into memory and closes it; a missing body gives null
            // text.
            HttpResponse(response.code, response.body?.string(), endTime - startTime)
        } catch (e: Exception) {
            val endTime = SystemClock.elapsedRealtime()
            Log.error("Error while executing request", e)

            // Any failure, including a timeout, becomes status 0 with a null body, and the time
            // spent before the failure is still reported.
            HttpResponse(HTTP_UNKNOWN_ERROR, null, endTime - startTime)
        }
    }

    private fun addLogger(builder: OkClient.Builder): OkClient.Builder {
        return builder
    }

}
