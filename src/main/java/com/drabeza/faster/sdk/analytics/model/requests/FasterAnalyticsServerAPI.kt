/*
 * Fixes which HTTP method each collector endpoint expects.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.services.http.v1.HttpMethod

/**
 * HTTP methods of the collector's endpoints.
 */
object FasterAnalyticsServerAPI {
    /**
     * Creates use POST and updates use PUT; closing a session and tracking events also use POST.
     */
    val CREATE_DEVICE_METHOD = HttpMethod.POST
    val UPDATE_DEVICE_METHOD = HttpMethod.PUT
    val CREATE_SESSION_METHOD = HttpMethod.POST
    val UPDATE_SESSION_METHOD = HttpMethod.PUT
    val CLOSE_SESSION_METHOD = HttpMethod.POST
    val TRACK_EVENTS_METHOD = HttpMethod.POST
}
