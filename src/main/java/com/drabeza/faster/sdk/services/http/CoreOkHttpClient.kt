/*
 * All setup happens once in init: TLS support, the manifest server override and an OkHttp client
 * shaped by HttpConfiguration. send() then serializes the body, resolves the URL against the
 * override, times a blocking call and returns the status, body text and duration. Because execute
 * blocks, send must not run on the main thread.
 */
package com.drabeza.faster.sdk.services.http

import android.content.Context
import android.os.SystemClock
import com.drabeza.faster.sdk.FasterCredentials
import com.drabeza.faster.sdk.extensions.Tls12SocketFactory
import com.drabeza.faster.sdk.extensions.installTlsSupportIfNeeded
import com.drabeza.faster.sdk.services.http.interceptor.CredentialSignerInterceptor
import com.drabeza.faster.sdk.services.http.interceptor.SSLHandshakeInterceptor
import com.drabeza.faster.sdk.services.http.v2.Request
import com.drabeza.faster.sdk.util.Log
import com.drabeza.faster.sdk.util.fasterMoshiBuilder
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.squareup.moshi.Moshi
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client of the v2 API: the body is sent as Moshi JSON, the request is signed with the
 * credentials, and the response is returned with the Moshi that reads it.
 */
internal class CoreOkHttpClient(
    credentials: FasterCredentials,
    httpConfiguration: HttpConfiguration,
    context: Context,
    private val moshi: Moshi = fasterMoshiBuilder().build(),
) {
    private val client: okhttp3.OkHttpClient

    init {
        installTlsSupportIfNeeded(context)
        // This must run before any send, because ServerUrl.resolve reads the manifest value stored
        // here.
        ServerUrl.load(context)
        val builder = okhttp3.OkHttpClient.Builder()
        // A disk cache is added only when the configuration has one.
        httpConfiguration.cache?.let { builder.cache(Cache(it.file, it.size)) }
        // The signer is an application interceptor, so it runs once per call. The handshake
        // interceptor is a network interceptor, so it runs for each network request, including
        // retries and redirects.
        builder
            .connectTimeout(httpConfiguration.connectTimeout, TimeUnit.SECONDS)
            .readTimeout(httpConfiguration.readTimeout, TimeUnit.SECONDS)
            .writeTimeout(httpConfiguration.writeTimeout, TimeUnit.SECONDS)
            .retryOnConnectionFailure(httpConfiguration.shouldRetry)
            .addNetworkInterceptor(SSLHandshakeInterceptor())
            .addInterceptor(CredentialSignerInterceptor(credentials))
        client = Tls12SocketFactory.enableTls12(builder).build()
    }

    fun send(request: Request, baseUrl: String): HttpResponse {
        // The adapter is chosen by the body's runtime class, and the JSON is logged at debug level
        // before being sent. A request with no body is sent with a null body.
        val body = request.body?.let { body ->
            moshi.adapter<Any>(body.javaClass).toJson(body).also { Log.debug(it) }
                .toRequestBody("application/json".toMediaType())
        }
        val httpRequest = okhttp3.Request.Builder()
            .url(ServerUrl.resolve(baseUrl) + request.path)
            .method(request.method.name, body)
            .build()
        // elapsedRealtime is monotonic, so the difference gives the call's milliseconds even if
        // the wall clock changes.
        val startTime = SystemClock.elapsedRealtime()
        val response = FirebasePerfOkHttpClient.execute(client.newCall(httpRequest))
        val endTime = SystemClock.elapsedRealtime()
        // use closes the response after the body has been read fully into a string, so
        // HttpResponse holds no open stream.
        return response.use { HttpResponse(it.code, it.body?.string(), endTime - startTime, moshi) }
    }
}
