/*
 * Treats any status from 200 through 299 inclusive as success.
 */
@file:JvmName("HttpResponseKt")

package com.drabeza.faster.sdk.services.http

internal fun HttpResponse.isSuccessful(): Boolean =
	code in 200..299
