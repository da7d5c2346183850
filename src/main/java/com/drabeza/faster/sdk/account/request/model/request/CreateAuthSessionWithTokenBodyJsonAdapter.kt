/*
 * Converts a CreateAuthSessionWithTokenBody to and from a JSON object with the keys
 * identityProvider, credentials and deviceInfo, passing each value to an adapter taken from the
 * Moshi instance at construction. fromJson makes one pass over the object, routes each key by its
 * index in the options table, and builds the body only after the object is closed. toJson writes
 * the three keys in a fixed order. identityProvider and credentials must be present and non-null,
 * while deviceInfo may be absent or null.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.drabeza.faster.sdk.account.model.DeviceInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * [CreateAuthSessionWithTokenBody] json adapter.
 */
class CreateAuthSessionWithTokenBodyJsonAdapter(moshi: Moshi) : JsonAdapter<CreateAuthSessionWithTokenBody>() {

    /**
     * selectName in fromJson returns the index in this table (0, 1 or 2), so reordering these
     * names would send values to the wrong adapter.
     */
    private val options = JsonReader.Options.of("identityProvider", "credentials", "deviceInfo")
    private val identityProviderAdapter: JsonAdapter<IdentityProvider> =
        moshi.adapter(IdentityProvider::class.java, emptySet(), "identityProvider")
    /**
     * Moshi picks an adapter for each map value by its runtime class when writing, so a
     * CredentialType value from toIdentityProviderCredentials is written as that enum. When
     * reading, Moshi's Any adapter returns plain JSON types such as strings, doubles, lists and
     * maps.
     */
    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        emptySet(), "credentials"
    )
    /**
     * Typed nullable so that a JSON null or a missing deviceInfo is accepted instead of failing.
     */
    private val nullableDeviceInfoAdapter: JsonAdapter<DeviceInfo?> =
        moshi.adapter(DeviceInfo::class.java, emptySet(), "deviceInfo")

    /**
     * The capacity 52 is 21 characters for "GeneratedJsonAdapter(", plus 30 for the class name,
     * plus 1 for ')'. That is the exact length of the result.
     */
    override fun toString(): String = buildString(52) {
        append("GeneratedJsonAdapter(").append("CreateAuthSessionWithTokenBody").append(')')
    }

    override fun fromJson(reader: JsonReader): CreateAuthSessionWithTokenBody {
        var _reader = reader
        var identityProviderValue: IdentityProvider? = null
        var credentials: Map<String, Any>? = null
        var deviceInfo: DeviceInfo? = null
        _reader.beginObject()
        while (_reader.hasNext()) {
            when (_reader.selectName(options)) {
                // An explicit JSON null for a required key fails here with unexpectedNull. A key
                // that is missing entirely is caught only after endObject.
                0 -> identityProviderValue = identityProviderAdapter.fromJson(_reader) ?: throw Util.unexpectedNull(
                    "identityProvider",
                    "identityProvider", _reader
                )
                1 -> credentials = mapOfStringAnyAdapter.fromJson(_reader) ?: throw Util.unexpectedNull(
                    "credentials", "credentials",
                    _reader
                )
                2 -> deviceInfo = nullableDeviceInfoAdapter.fromJson(_reader)
                -1 -> {
                    // Skipping both the name and the value of an unknown key leaves the reader at
                    // the next key, so extra fields are ignored.
                    _reader.skipName()
                    _reader.skipValue()
                }
            }
        }
        _reader.endObject()
        // Required keys are checked only here, after the whole object has been consumed. If a key
        // repeats, its last value wins.
        return CreateAuthSessionWithTokenBody(
            identityProviderValue ?: throw Util.missingProperty(
                "identityProvider", "identityProvider",
                _reader
            ), credentials ?: throw Util.missingProperty(
                "credentials", "credentials",
                _reader
            ), deviceInfo
        )
    }

    /**
     * A null top-level value is rejected. Callers that need to write null must use nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: CreateAuthSessionWithTokenBody?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("identityProvider")
        identityProviderAdapter.toJson(writer, value.identityProvider)
        writer.name("credentials")
        mapOfStringAnyAdapter.toJson(writer, value.credentials)
        writer.name("deviceInfo")
        // The deviceInfo name is always written. When the value is null, whether the key appears
        // depends on the writer's serializeNulls setting.
        nullableDeviceInfoAdapter.toJson(writer, value.deviceInfo)
        writer.endObject()
    }
}
