/*
 * The server's error reply body; description is null when the key is absent.
 */
package com.drabeza.faster.sdk.services.http

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ErrorResponseBody(val description: String? = null)
