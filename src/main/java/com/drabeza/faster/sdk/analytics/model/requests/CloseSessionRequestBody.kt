package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.services.http.v1.RequestBody
import java.util.Date
import java.util.UUID

/**
 * Body for closing a session at its last checkpoint; wire names follow the other bodies.
 */
class CloseSessionRequestBody(
        val sessionId: UUID,
        val deviceAt: Date,
        val ntpAt: Date?)
    : RequestBody {

    override fun toMap(): Map<String, Any?> = mapOf(
            "sessionId" to sessionId.toString(),
            "localTimestamp" to deviceAt,
            "ntpLocalTimestamp" to ntpAt
    )
}
