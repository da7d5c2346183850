/*
 * Maps a session update to the wire body, renaming its fields to the collector's keys.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.analytics.model.GeoPoint
import com.drabeza.faster.sdk.services.http.v1.RequestBody
import java.util.Date
import java.util.UUID

/**
 * Body for updating a session; wire names follow the session creation body.
 */
class UpdateSessionRequestBody(
        val id: UUID,
        val userId: String? = null,
        val geoPoint: GeoPoint? = null,
        val properties: Map<String, Any?> = emptyMap(),
        val updatedAt: Date,
        val ntpUpdatedAt: Date?)
    : RequestBody {

    /**
     * A null userId or geoPoint stays in the map as a null value rather than being left out;
     * properties default to an empty map, and id is sent as a string under sessionId.
     */
    override fun toMap(): Map<String, Any?> = mapOf(
            "sessionId" to id.toString(),
            "userId" to userId,
            "geoPoint" to geoPoint?.toMap(),
            "sessionProperties" to properties,
            "localTimestamp" to updatedAt,
            "ntpLocalTimestamp" to ntpUpdatedAt
    )
}
