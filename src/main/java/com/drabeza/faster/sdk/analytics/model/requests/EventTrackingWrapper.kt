package com.drabeza.faster.sdk.analytics.model.requests

import java.util.UUID

/**
 * A tracked event with the device and session it was registered under.
 */
data class EventTrackingWrapper(
        val deviceId: UUID,
        val sessionId: UUID,
        val event: EventTracking)
