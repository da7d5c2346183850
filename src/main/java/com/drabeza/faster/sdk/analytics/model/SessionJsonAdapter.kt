/*
 * Converts Session objects to and from JSON objects with Moshi, handing each property to an
 * adapter obtained from the Moshi instance at construction. fromJson matches names against a fixed
 * option list, reads each value, and records in a bit mask which defaulted constructor parameters
 * were present. If all of them were, it calls the Session constructor directly. Otherwise it calls
 * the synthetic defaults constructor, found by reflection and cached, and passes the mask so that
 * absent parameters take their Kotlin defaults. toJson writes all eleven properties in declaration
 * order.
 */
package com.drabeza.faster.sdk.analytics.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date
import java.util.UUID

internal class SessionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Session>() {
    /**
     * The order here must match the cases in fromJson, because selectName returns a name's
     * position in this list, or -1 for any name not listed.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "userId",
            "geoPoint", "properties", "createdInBackground", "startedAt", "ntpStartedAt",
            "updatedAt", "ntpUpdatedAt", "closed", "remotelyPersisted")

    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "userId")

    private val nullableGeoPointAdapter: JsonAdapter<GeoPoint?> =
        moshi.adapter(GeoPoint::class.java, emptySet(), "geoPoint")

    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "properties")

    /**
     * Shared by createdInBackground, closed and remotelyPersisted.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "createdInBackground")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
        "startedAt")

    /**
     * Serves ntpStartedAt, updatedAt and ntpUpdatedAt; startedAt instead uses dateAdapter, and a
     * null result from it is treated as an error.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> =
        moshi.adapter(Date::class.java, emptySet(), "ntpStartedAt")

    @Volatile
    private var constructorRef: Constructor<Session>? = null

    /**
     * The capacity of 29 is the exact length of "GeneratedJsonAdapter(Session)".
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Session").append(')')
    }

    override fun fromJson(reader: JsonReader): Session {
        var id: UUID? = null
        var userId: String? = null
        var geoPoint: GeoPoint? = null
        var properties: Map<String, Any>? = null
        // Defaulted Booleans start as false so the direct path can unwrap them with !!; when a
        // field is absent, its mask bit stays set and the constructor ignores this placeholder.
        var createdInBackground: Boolean? = false
        var startedAt: Date? = null
        var ntpStartedAt: Date? = null
        var updatedAt: Date? = null
        var ntpUpdatedAt: Date? = null
        var closed: Boolean? = false
        var remotelyPersisted: Boolean? = false
        // Starting at -1 sets every bit, and each bit index equals the constructor parameter
        // position; a bit is cleared once its defaulted parameter has been read, while bits 0, 2
        // and 5 (id, geoPoint, startedAt) have no default and always stay set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value must be consumed so that the reader is
                    // positioned at the next name.
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for id fails here at once, while an absent id is only
                    // caught after the loop.
                    id = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                }
                1 -> {
                    userId = nullableStringAdapter.fromJson(reader)
                    // An explicit null still clears bit 1, so null is passed directly instead of
                    // the declared default.
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    // geoPoint has no default, so it stays null when absent and no mask bit
                    // changes.
                    geoPoint = nullableGeoPointAdapter.fromJson(reader)
                }
                3 -> {
                    properties = mapOfStringAnyAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("properties",
                    "properties", reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    createdInBackground = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("createdInBackground", "createdInBackground", reader)
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    startedAt = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startedAt",
                    "startedAt", reader)
                }
                6 -> {
                    ntpStartedAt = nullableDateAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    updatedAt = nullableDateAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    ntpUpdatedAt = nullableDateAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    closed = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("closed",
                    "closed", reader)
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    remotelyPersisted = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("remotelyPersisted", "remotelyPersisted", reader)
                    mask0 = mask0 and 0x00000400.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffff825 is -1 with the eight defaulted bits cleared (0x2, 0x8, 0x10, 0x40, 0x80,
        // 0x100, 0x200 and 0x400, totalling 0x7DA), so a match means every defaulted property was
        // present and properties and the Booleans are non-null.
        return if (mask0 == 0xfffff825.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            Session(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                userId = userId,
                geoPoint = geoPoint,
                properties = properties as Map<String, Any>,
                createdInBackground = createdInBackground!!,
                startedAt = startedAt ?: throw Util.missingProperty("startedAt", "startedAt",
                reader),
                ntpStartedAt = ntpStartedAt,
                updatedAt = updatedAt,
                ntpUpdatedAt = ntpUpdatedAt,
                closed = closed!!,
                remotelyPersisted = remotelyPersisted!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<Session>? = constructorRef
            if (localConstructor == null) {
                // The trailing Int parameter receives the default mask, and the marker type tells
                // this synthetic constructor apart from the public one with the same leading
                // parameters.
                localConstructor = Session::class.java.getDeclaredConstructor(UUID::class.java,
                    String::class.java, GeoPoint::class.java, Map::class.java, Boolean::class.java,
                    Date::class.java, Date::class.java, Date::class.java, Date::class.java,
                    Boolean::class.java, Boolean::class.java, Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                constructorRef = localConstructor
            }
            // Example: JSON lacking only "closed" leaves bit 9 set, giving mask 0xfffffa25, so the
            // constructor discards the passed false and applies the declared default; a missing id
            // or startedAt still throws here.
            val result = localConstructor.newInstance(id ?: throw Util.missingProperty("id", "id",
                reader), userId, geoPoint, properties, createdInBackground, startedAt ?: throw
            Util.missingProperty("startedAt", "startedAt", reader), ntpStartedAt, updatedAt,
                ntpUpdatedAt, closed, remotelyPersisted, mask0, /* DefaultConstructorMarker */ null)
            result
        }
    }

    override fun toJson(writer: JsonWriter, value_: Session?) {
        // A null Session is rejected outright rather than written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All eleven names are written every time in declaration order, nullable ones included,
        // with their values handed to the same adapters that fromJson uses.
        writer.beginObject()
        writer.name("id")
        uUIDAdapter.toJson(writer, value_.id)
        writer.name("userId")
        nullableStringAdapter.toJson(writer, value_.userId)
        writer.name("geoPoint")
        nullableGeoPointAdapter.toJson(writer, value_.geoPoint)
        writer.name("properties")
        mapOfStringAnyAdapter.toJson(writer, value_.properties)
        writer.name("createdInBackground")
        booleanAdapter.toJson(writer, value_.createdInBackground)
        writer.name("startedAt")
        dateAdapter.toJson(writer, value_.startedAt)
        writer.name("ntpStartedAt")
        nullableDateAdapter.toJson(writer, value_.ntpStartedAt)
        writer.name("updatedAt")
        nullableDateAdapter.toJson(writer, value_.updatedAt)
        writer.name("ntpUpdatedAt")
        nullableDateAdapter.toJson(writer, value_.ntpUpdatedAt)
        writer.name("closed")
        booleanAdapter.toJson(writer, value_.closed)
        writer.name("remotelyPersisted")
        booleanAdapter.toJson(writer, value_.remotelyPersisted)
        writer.endObject()
    }
}
