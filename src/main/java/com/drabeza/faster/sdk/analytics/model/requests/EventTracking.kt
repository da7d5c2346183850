/*
 * Describes one tracked event and exposes it as a map for the RequestBody contract.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.services.http.v1.RequestBody
import java.util.Date
import java.util.UUID

class EventTracking(

        val eventId: UUID,
        val externalId: String? = null,
        val eventType: String,
        val eventTypeRevision: Int = 1,
        val dimensions: Map<String, Any?> = emptyMap(),
        val localTimestamp: Date,
        val ntpLocalTimestamp: Date?)
    : RequestBody {

    /**
     * Produces seven entries: eventId as UUID text, eventTypeRevision defaulting to 1, dimensions
     * defaulting to an empty map, and a null externalId kept as a null entry.
     */
    override fun toMap(): Map<String, Any?> = mapOf(
            "eventId" to eventId.toString(),
            "externalId" to externalId,
            "eventType" to eventType,
            "eventTypeRevision" to eventTypeRevision,
            "dimensions" to dimensions,
            "localTimestamp" to localTimestamp,
            "ntpLocalTimestamp" to ntpLocalTimestamp
    )

}
