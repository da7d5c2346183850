/*
 * Reads and writes DeviceData as a JSON object through Moshi, with one named member per
 * constructor parameter. fromJson matches each name against the options table and collects the
 * values in local variables. It also tracks in the int mask0 which of nine optional fields
 * appeared. The mask then decides between calling the primary constructor directly and calling
 * Kotlin's synthetic defaults constructor, which is found by reflection and cached in
 * constructorRef. Required strings that are null or absent raise Moshi data errors, and toJson
 * writes all sixteen members in a fixed order.
 */
package com.drabeza.faster.sdk.analytics.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class DeviceDataJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceData>() {
    /**
     * Each name's position in this list is the index selectName returns, so the when branches in
     * fromJson depend on this exact order; inserting a name shifts every later branch and its mask
     * bit.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "platform", "system", "systemVersion", "manufacturer",
        "deviceModel", "appVersion", "buildNumber", "sdkVersion", "vendorId", "advertisingId", "pushToken",
        "cloudId", "carrierId", "timezone", "language", "properties"
    )

    /**
     * This adapter and nullableStringAdapter are requested from Moshi for the same String type;
     * the rule that a field may not be null is enforced at each read by the ?: throw, not by the
     * adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "platform"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "manufacturer"
    )

    /**
     * Handles the properties object, whose values are typed only as Any.
     */
    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        emptySet(), "properties"
    )

    @Volatile
    private var constructorRef: Constructor<DeviceData>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(DeviceData)"
    }

    /**
     * Throws on a missing or null required string and on a null properties value; unknown names
     * are skipped, and a name seen twice keeps its last value.
     */
    override fun fromJson(reader: JsonReader): DeviceData {
        reader.beginObject()
        var properties: Map<String, Any>? = null
        // Each cleared bit marks a parameter with a default value that was present in the JSON.
        var mask0 = -1
        // A null here after the loop means the member was absent or, for the optional fields,
        // explicitly null; the two cases differ only through mask0.
        var platform: String? = null
        var system: String? = null
        var systemVersion: String? = null
        var timezone: String? = null
        var language: String? = null
        var manufacturer: String? = null
        var deviceModel: String? = null
        var appVersion: String? = null
        var buildNumber: String? = null
        var sdkVersion: String? = null
        var vendorId: String? = null
        var advertisingId: String? = null
        var pushToken: String? = null
        var cloudId: String? = null
        var carrierId: String? = null

        while (reader.hasNext()) {
            // selectName returns the index of the matching option, or -1 for a name not in the
            // table.
            when (reader.selectName(options)) {
                0 -> platform = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("platform", "platform", reader)

                1 -> system = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("system", "system", reader)

                2 -> systemVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("systemVersion", "systemVersion", reader)

                3 -> {
                    manufacturer = nullableStringAdapter.fromJson(reader)
                    // Clearing bit 3 records that manufacturer was present, even when its JSON
                    // value was null, so the constructor uses that null rather than the default.
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    deviceModel = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> appVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("appVersion", "appVersion", reader)

                // No mask bit is cleared for buildNumber, so its presence has no effect on which
                // constructor is chosen below.
                6 -> buildNumber = nullableStringAdapter.fromJson(reader)
                7 -> {
                    sdkVersion = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                8 -> {
                    vendorId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                9 -> {
                    advertisingId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 9).inv()
                }
                10 -> {
                    pushToken = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 10).inv()
                }
                11 -> {
                    cloudId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 11).inv()
                }
                12 -> {
                    carrierId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 12).inv()
                }
                13 -> timezone = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("timezone", "timezone", reader)

                14 -> language = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("language", "language", reader)

                15 -> {
                    properties = mapOfStringAnyAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("properties", "properties", reader)
                    // The bit is cleared only after a non-null map was stored, which is what lets
                    // the primary-constructor path cast properties to a non-null map.
                    mask0 = mask0 and (1 shl 15).inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -40857 is -1 with bits 3, 4, 7 through 12 and 15 cleared
        // (8+16+128+256+512+1024+2048+4096+32768 = 40856), which is the state after all nine
        // tracked fields were read.
        if (mask0 == -40857) {
            // All parameters with default values were present, so the primary constructor can be used.
            return DeviceData(
                platform = platform ?: throw Util.missingProperty("platform", "platform", reader),
                system = system ?: throw Util.missingProperty("system", "system", reader),
                systemVersion = systemVersion ?: throw Util.missingProperty(
                    "systemVersion",
                    "systemVersion",
                    reader
                ),
                manufacturer = manufacturer,
                deviceModel = deviceModel,
                appVersion = appVersion ?: throw Util.missingProperty(
                    "appVersion",
                    "appVersion",
                    reader
                ),
                buildNumber = buildNumber,
                sdkVersion = sdkVersion,
                vendorId = vendorId,
                advertisingId = advertisingId,
                pushToken = pushToken,
                cloudId = cloudId,
                carrierId = carrierId,
                timezone = timezone ?: throw Util.missingProperty("timezone", "timezone", reader),
                language = language ?: throw Util.missingProperty("language", "language", reader),
                properties = properties as Map<String, Any>
            )
        }
        // Some defaults are needed, so go through the synthetic defaults constructor.
        val localConstructor: Constructor<DeviceData> = this.constructorRef
            ?: DeviceData::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, Map::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Set bits in the mask tell the synthetic constructor to use the declared default for that
        // parameter, and the trailing null fills the DefaultConstructorMarker slot. Example: if
        // only pushToken is absent, bit 10 stays set and mask0 is -40857 + 1024 = -39833, so
        // pushToken gets its default while the others take the decoded values.
        return localConstructor.newInstance(
            platform ?: throw Util.missingProperty("platform", "platform", reader),
            system ?: throw Util.missingProperty("system", "system", reader),
            systemVersion ?: throw Util.missingProperty("systemVersion", "systemVersion", reader),
            manufacturer,
            deviceModel,
            appVersion ?: throw Util.missingProperty("appVersion", "appVersion", reader),
            buildNumber,
            sdkVersion,
            vendorId,
            advertisingId,
            pushToken,
            cloudId,
            carrierId,
            timezone ?: throw Util.missingProperty("timezone", "timezone", reader),
            language ?: throw Util.missingProperty("language", "language", reader),
            properties,
            mask0,
            null
        )
    }

    /**
     * Writes every member, including null optional ones, in the same order as the options table;
     * whether those nulls appear in the output is left to the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: DeviceData?) {
        if (value == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("platform")
        stringAdapter.toJson(writer, value.platform)
        writer.name("system")
        stringAdapter.toJson(writer, value.system)
        writer.name("systemVersion")
        stringAdapter.toJson(writer, value.systemVersion)
        writer.name("manufacturer")
        nullableStringAdapter.toJson(writer, value.manufacturer)
        writer.name("deviceModel")
        nullableStringAdapter.toJson(writer, value.deviceModel)
        writer.name("appVersion")
        stringAdapter.toJson(writer, value.appVersion)
        writer.name("buildNumber")
        nullableStringAdapter.toJson(writer, value.buildNumber)
        writer.name("sdkVersion")
        nullableStringAdapter.toJson(writer, value.sdkVersion)
        writer.name("vendorId")
        nullableStringAdapter.toJson(writer, value.vendorId)
        writer.name("advertisingId")
        nullableStringAdapter.toJson(writer, value.advertisingId)
        writer.name("pushToken")
        nullableStringAdapter.toJson(writer, value.pushToken)
        writer.name("cloudId")
        nullableStringAdapter.toJson(writer, value.cloudId)
        writer.name("carrierId")
        nullableStringAdapter.toJson(writer, value.carrierId)
        writer.name("timezone")
        stringAdapter.toJson(writer, value.timezone)
        writer.name("language")
        stringAdapter.toJson(writer, value.language)
        writer.name("properties")
        mapOfStringAnyAdapter.toJson(writer, value.properties)
        writer.endObject()
    }
}
