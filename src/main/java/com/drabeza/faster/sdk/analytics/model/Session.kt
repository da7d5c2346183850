/*
 * Immutable session record holding a UUID, an optional user and location, free-form properties,
 * start and update times with NTP counterparts, and status flags, serialized by a generated Moshi
 * adapter.
 */
package com.drabeza.faster.sdk.analytics.model

import com.squareup.moshi.JsonClass
import java.util.Date
import java.util.UUID

@JsonClass(generateAdapter = true)
data class Session(
    val id: UUID,
    val userId: String? = null,
    val geoPoint: GeoPoint?,
    val properties: Map<String, Any> = mapOf(),
    val createdInBackground: Boolean = false,
    val startedAt: Date,
    val ntpStartedAt: Date? = null,
    val updatedAt: Date? = null,
    val ntpUpdatedAt: Date? = null,
    val closed: Boolean = false,
    val remotelyPersisted: Boolean = false
)
