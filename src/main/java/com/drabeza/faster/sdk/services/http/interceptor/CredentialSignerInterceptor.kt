/*
 * Adds JSON headers, the application key and a signature computed from the request and secret
 * before sending; any exception while building the signed request is logged, and the original
 * request goes out unchanged.
 */
package com.drabeza.faster.sdk.services.http.interceptor

import com.drabeza.faster.sdk.FasterCredentials
import com.drabeza.faster.sdk.util.Authentication
import com.drabeza.faster.sdk.util.Log
import okhttp3.Interceptor
import okhttp3.Interceptor.Chain
import okhttp3.Response

internal class CredentialSignerInterceptor (
    private val credentials: FasterCredentials
) : Interceptor {

	// If signing fails the original, unsigned request is sent instead
	override fun intercept(chain: Chain): Response =
		chain.proceed(
			runCatching {
				// header() replaces any existing value, so an already present header is
				// overwritten rather than duplicated.
				chain.request().newBuilder()
					.header("Accept", "application/json")
					.header("Content-Type", "application/json")
					.header("X-fstr-application-key", credentials.applicationKey)
					.header("X-fstr-signature", Authentication.sign(chain.request(), credentials.secret))
					.build()
			}.onFailure {
				Log.error("Failed to sign request", it)
			}.getOrNull() ?: chain.request()
		)
}
