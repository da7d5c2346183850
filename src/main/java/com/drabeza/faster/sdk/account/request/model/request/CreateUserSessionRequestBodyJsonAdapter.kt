/*
 * Serializes a CreateUserSessionRequestBody as a JSON object holding a required authToken string
 * and an optional deviceInfo. fromJson matches each key against the options table, keeps the last
 * value seen, and ignores unknown keys. It builds the body only after the closing brace. toJson
 * writes authToken first and then deviceInfo.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.model.DeviceInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * [CreateUserSessionRequestBody] json adapter.
 */
class CreateUserSessionRequestBodyJsonAdapter(moshi: Moshi) : JsonAdapter<CreateUserSessionRequestBody>() {

    private val options: JsonReader.Options = JsonReader.Options.of("authToken", "deviceInfo")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "authToken")
    private val nullableDeviceInfoAdapter: JsonAdapter<DeviceInfo?> =
        moshi.adapter(DeviceInfo::class.java, emptySet(), "deviceInfo")

    /**
     * 22 + 28 gives a capacity of 50, matching the length of the finished string.
     */
    override fun toString(): String = buildString(22 + "CreateUserSessionRequestBody".length) {
        append("GeneratedJsonAdapter(").append("CreateUserSessionRequestBody").append(')')
    }

    override fun fromJson(reader: JsonReader): CreateUserSessionRequestBody {
        var _reader = reader
        var authToken: String? = null
        var deviceInfo: DeviceInfo? = null
        _reader.beginObject()
        while (_reader.hasNext()) {
            when (_reader.selectName(options)) {
                // An explicit null for authToken throws at once. An absent authToken throws only
                // after the object is read.
                0 -> authToken =
                    stringAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("authToken", "authToken", _reader)
                // A null or missing deviceInfo is kept as null.
                1 -> deviceInfo = nullableDeviceInfoAdapter.fromJson(_reader)
                -1 -> {
                    // Skips the key and its value so that the next iteration starts at a fresh
                    // name.
                    _reader.skipName()
                    _reader.skipValue()
                }
            }
        }
        _reader.endObject()
        return CreateUserSessionRequestBody(
            authToken ?: throw Util.missingProperty("authToken", "authToken", _reader), deviceInfo
        )
    }

    /**
     * A null value throws instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: CreateUserSessionRequestBody?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("authToken")
        stringAdapter.toJson(writer, value.authToken)
        writer.name("deviceInfo")
        // Whether a null deviceInfo produces a key depends on the writer's serializeNulls setting.
        nullableDeviceInfoAdapter.toJson(writer, value.deviceInfo)
        writer.endObject()
    }
}
