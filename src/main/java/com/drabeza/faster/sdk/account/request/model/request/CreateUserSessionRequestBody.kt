/*
 * The JSON body that opens a user session from an auth token, with optional device info. Moshi
 * generates its adapter.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.model.DeviceInfo
import com.drabeza.faster.sdk.services.http.v2.RequestBody
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateUserSessionRequestBody(
    val authToken: String,
    val deviceInfo: DeviceInfo?,
) : RequestBody
