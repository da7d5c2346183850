/*
 * Holds the fields for updating an existing device and flattens them into a map through toMap for
 * the RequestBody contract.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.services.http.v1.RequestBody
import java.util.Date
import java.util.UUID

/**
 * deviceProperties is typed Map<String, Any> here, so its values cannot be null, unlike the two
 * create bodies.
 */
class UpdateDeviceRequestBody(
        val deviceId: UUID,
        val systemVersion: String,
        val appVersion: String,
        val sdkVersion: String? = null,
        val pushToken: String? = null,
        val cloudId: String? = null,
        val carrierId: String? = null,
        val timezone: String,
        val language: String,
        val deviceProperties: Map<String, Any> = emptyMap(),
        val localTimestamp: Date,
        val ntpLocalTimestamp: Date?)
    : RequestBody {

    /**
     * Returns 12 entries: the UUID becomes text, optional strings stay as null entries, and both
     * timestamps pass through as Date objects.
     */
    override fun toMap(): Map<String, Any?> = mapOf(
            "deviceId" to deviceId.toString(),
            "systemVersion" to systemVersion,
            "appVersion" to appVersion,
            "sdkVersion" to sdkVersion,
            "pushToken" to pushToken,
            "cloudId" to cloudId,
            "carrierId" to carrierId,
            "timezone" to timezone,
            "language" to language,
            "deviceProperties" to deviceProperties,
            "localTimestamp" to localTimestamp,
            "ntpLocalTimestamp" to ntpLocalTimestamp
    )
}
