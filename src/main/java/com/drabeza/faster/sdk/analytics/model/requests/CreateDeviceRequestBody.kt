/*
 * Gathers the data for registering a device along with its session and flattens it into a
 * string-keyed map through toMap, the RequestBody method. All fields are read-only vals, so toMap
 * reflects the constructor arguments.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.analytics.model.GeoPoint
import com.drabeza.faster.sdk.services.http.v1.RequestBody
import java.util.Date
import java.util.UUID

/**
 * Platform, system, version, timezone and language are required, the property maps default to
 * empty, createdInBackground defaults to false, and ntpLocalTimestamp has no default, so it must
 * be passed even when null.
 */
class CreateDeviceRequestBody(
        val deviceId: UUID,
        val sessionId: UUID,
        val userId: String? = null,
        val trackInstall: Boolean,
        val platform: String,
        val system: String,
        val systemVersion: String,
        val manufacturer: String? = null,
        val deviceModel: String? = null,
        val appVersion: String,
        val sdkVersion: String? = null,
        val vendorId: String? = null,
        val advertisingId: String? = null,
        val pushToken: String? = null,
        val cloudId: String? = null,
        val carrierId: String? = null,
        val timezone: String,
        val language: String,
        val geoPoint: GeoPoint? = null,
        val deviceProperties: Map<String, Any?> = emptyMap(),
        val sessionProperties: Map<String, Any?> = emptyMap(),
        val createdInBackground: Boolean = false,
        val localTimestamp: Date,
        val ntpLocalTimestamp: Date?)
    : RequestBody {

    /**
     * Builds a fixed 24-entry map in which missing optional values stay as null entries rather
     * than dropped keys. UUIDs become canonical text, so a deviceId of
     * 123e4567-e89b-12d3-a456-426614174000 yields that same 36-character string, while Dates pass
     * through unchanged.
     */
    override fun toMap(): Map<String, Any?> = mapOf(
            "deviceId" to deviceId.toString(),
            "sessionId" to sessionId.toString(),
            "userId" to userId,
            "trackInstall" to trackInstall,
            "platform" to platform,
            "system" to system,
            "systemVersion" to systemVersion,
            "manufacturer" to manufacturer,
            "deviceModel" to deviceModel,
            "appVersion" to appVersion,
            "sdkVersion" to sdkVersion,
            "vendorId" to vendorId,
            "advertisingId" to advertisingId,
            "pushToken" to pushToken,
            "cloudId" to cloudId,
            "carrierId" to carrierId,
            "timezone" to timezone,
            "language" to language,
            "geoPoint" to geoPoint?.toMap(),
            "deviceProperties" to deviceProperties,
            "sessionProperties" to sessionProperties,
            "createdInBackground" to createdInBackground,
            "localTimestamp" to localTimestamp,
            "ntpLocalTimestamp" to ntpLocalTimestamp
    )
}
