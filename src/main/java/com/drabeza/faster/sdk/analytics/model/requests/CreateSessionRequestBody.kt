/*
 * Carries the values for opening a session on a device and turns them into a string-keyed map
 * through toMap for the RequestBody contract.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.analytics.model.GeoPoint
import com.drabeza.faster.sdk.services.http.v1.RequestBody
import java.util.Date
import java.util.UUID

/**
 * Unlike the device-creation body, nearly every descriptive field is optional, and
 * deviceProperties may be null rather than empty, while sessionProperties defaults to an empty
 * map.
 */
class CreateSessionRequestBody(
        val sessionId: UUID,
        val deviceId: UUID,
        val userId: String? = null,
        val geoPoint: GeoPoint? = null,
        val systemVersion: String? = null,
        val appVersion: String? = null,
        val buildNumber: String? = null,
        val sdkVersion: String? = null,
        val pushToken: String? = null,
        val cloudId: String? = null,
        val carrierId: String? = null,
        val timezone: String? = null,
        val language: String? = null,
        val deviceProperties: Map<String, Any?>? = null,
        val sessionProperties: Map<String, Any?> = emptyMap(),
        val createdInBackground: Boolean = false,
        val localTimestamp: Date,
        val ntpLocalTimestamp: Date?)
    : RequestBody {

    /**
     * Always returns 18 entries and keeps nulls as values, so a null geoPoint or deviceProperties
     * appears as a null entry; both UUIDs are written as strings, and the two Dates pass through
     * unchanged.
     */
    override fun toMap(): Map<String, Any?> = mapOf(
            "sessionId" to sessionId.toString(),
            "deviceId" to deviceId.toString(),
            "userId" to userId,
            "geoPoint" to geoPoint?.toMap(),
            "systemVersion" to systemVersion,
            "appVersion" to appVersion,
            "buildNumber" to buildNumber,
            "sdkVersion" to sdkVersion,
            "pushToken" to pushToken,
            "cloudId" to cloudId,
            "carrierId" to carrierId,
            "timezone" to timezone,
            "language" to language,
            "deviceProperties" to deviceProperties,
            "sessionProperties" to sessionProperties,
            "createdInBackground" to createdInBackground,
            "localTimestamp" to localTimestamp,
            "ntpLocalTimestamp" to ntpLocalTimestamp
    )
}
