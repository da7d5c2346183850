/*
 * Holds device and app details as immutable values, with a Moshi JSON adapter generated at build
 * time.
 */
package com.drabeza.faster.sdk.account.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceInfo(
    val platform: String,
    val system: String?,
    val systemVersion: String?,
    val manufacturer: String?,
    val deviceModel: String?,
    val appVersion: String?,
    val sdkVersion: String?,
    val vendorId: String?,
    val advertisingId: String?,
    val pushToken: String? = null,
    val cloudId: String? = null,
    val carrierId: String?,
    val timezone: String,
    val language: String?,
    val country: String?
)
