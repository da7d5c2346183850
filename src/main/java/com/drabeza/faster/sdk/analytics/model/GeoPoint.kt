/*
 * A latitude and longitude pair, serialized with a Moshi-generated adapter.
 */
package com.drabeza.faster.sdk.analytics.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeoPoint(
    val latitude: Double,
    val longitude: Double
)
