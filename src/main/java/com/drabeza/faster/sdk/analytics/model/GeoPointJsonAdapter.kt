/*
 * Moshi adapter that reads and writes GeoPoint as a JSON object with latitude and longitude
 * numbers, both required. fromJson skips unknown names and throws when either coordinate is null
 * or absent; toJson writes both fields in a fixed order.
 */
package com.drabeza.faster.sdk.analytics.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class GeoPointJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GeoPoint>() {

    private val options = JsonReader.Options.of("latitude", "longitude")

    /**
     * One Double adapter serves both coordinates; null JSON values are rejected by the ?: throw at
     * each read.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(
        Double::class.java,
        emptySet(),
        "latitude"
    )

    override fun toString() = "GeneratedJsonAdapter(GeoPoint)"

    override fun fromJson(reader: JsonReader): GeoPoint {
        var latitude: Double? = null
        var longitude: Double? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName maps latitude to 0 and longitude to 1 by their order in options; any
            // other name gives -1 and is skipped along with its value.
            when (reader.selectName(options)) {
                0 -> latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "latitude",
                    "latitude",
                    reader
                )
                1 -> longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "longitude",
                    "longitude",
                    reader
                )
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GeoPoint(
            latitude ?: throw Util.missingProperty("latitude", "latitude", reader),
            longitude ?: throw Util.missingProperty("longitude", "longitude", reader)
        )
    }

    /**
     * Null input throws rather than writing JSON null; a nullSafe() wrapper handles that case.
     */
    override fun toJson(writer: JsonWriter, value: GeoPoint?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("latitude")
        doubleAdapter.toJson(writer, value.latitude)
        writer.name("longitude")
        doubleAdapter.toJson(writer, value.longitude)
        writer.endObject()
    }
}
