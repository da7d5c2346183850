/*
 * Turns a batch of events for one device and one session into the map sent as the request body.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.services.http.v1.RequestBody
import java.util.UUID

/**
 * One request carries the events of one device and session.
 */
class EventTrackRequestBody(
        val deviceId: UUID,
        val sessionId: UUID,
        val events: List<EventTracking>)
    : RequestBody {

    /**
     * Both IDs go out as strings, and each event adds its own map to the list.
     */
    override fun toMap(): Map<String, Any?> = mapOf(
            "deviceId" to deviceId.toString(),
            "sessionId" to sessionId.toString(),
            "events" to events.map { it.toMap() }
    )
}
