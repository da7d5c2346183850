/*
 * Turns a GeoPoint into a two-entry latitude and longitude map.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.analytics.model.GeoPoint

fun GeoPoint.toMap(): Map<String, Double> = mapOf(
        "latitude" to latitude,
        "longitude" to longitude
)
