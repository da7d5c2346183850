/*
 * Holds timeout, retry and optional cache settings for the HTTP layer, and rejects any timeout
 * below the minimum as soon as an instance is built.
 */
package com.drabeza.faster.sdk.services.http

import com.drabeza.faster.sdk.services.http.cache.CacheConfiguration

data class HttpConfiguration(
    val connectTimeout: Long = REQUEST_DEFAULT_TIMEOUT,
    val readTimeout: Long = REQUEST_DEFAULT_TIMEOUT,
    val writeTimeout: Long = REQUEST_DEFAULT_TIMEOUT,
    val shouldRetry: Boolean = true,
    val cache: CacheConfiguration? = null
) {
	init {
		// Each require throws IllegalArgumentException on failure, so a timeout of 0 fails while 1
		// passes; the default of 30 always passes.
		require(connectTimeout >= REQUEST_MINIMUM_TIMEOUT) { "Connect timeout must be greater or equal than minimum value: $REQUEST_MINIMUM_TIMEOUT" }
		require(readTimeout >= REQUEST_MINIMUM_TIMEOUT) { "Read timeout must be greater or equal than minimum value: $REQUEST_MINIMUM_TIMEOUT" }
		require(writeTimeout >= REQUEST_MINIMUM_TIMEOUT) { "Write timeout must be greater or equal than minimum value: $REQUEST_MINIMUM_TIMEOUT" }
	}
}

private const val REQUEST_MINIMUM_TIMEOUT = 1L
private const val REQUEST_DEFAULT_TIMEOUT = 30L
