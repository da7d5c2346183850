/*
 * Serializable snapshot of device and app attributes, which can be built directly from a Device by
 * copying each of its fields.
 */
package com.drabeza.faster.sdk.analytics.model

import com.squareup.moshi.JsonClass

/**
 * Moshi generates this class's JSON adapter at build time, so it reads the constructor parameters,
 * including their defaults, without reflection.
 */
@JsonClass(generateAdapter = true)
data class DeviceData(
  val platform: String,
  val system: String,
  val systemVersion: String,
  val manufacturer: String? = null,
  val deviceModel: String? = null,
  val appVersion: String,
  val buildNumber: String?,
  val sdkVersion: String? = null,
  val vendorId: String? = null,
  val advertisingId: String? = null,
  val pushToken: String? = null,
  val cloudId: String? = null,
  val carrierId: String? = null,
  val timezone: String,
  val language: String,
  val properties: Map<String, Any> = emptyMap()
) {

  /**
   * Arguments are positional, so they must stay in the primary constructor's order; most are
   * Strings, so swapping two of them would still compile but put values in the wrong fields.
   */
  constructor(device: Device) : this(
      device.platform,
      device.system,
      device.systemVersion,
      device.manufacturer,
      device.deviceModel,
      device.appVersion,
      device.buildNumber,
      device.sdkVersion,
      device.vendorId,
      device.advertisingId,
      device.pushToken,
      device.cloudId,
      device.carrierId,
      device.timezone,
      device.language,
      device.properties
  )
}
