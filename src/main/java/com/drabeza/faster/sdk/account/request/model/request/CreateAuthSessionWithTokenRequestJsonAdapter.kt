/*
 * Reads and writes a CreateAuthSessionWithTokenRequest as a JSON object with three required keys:
 * identityProvider, type and token. Each value goes through its own adapter, obtained from Moshi
 * when the adapter is built. fromJson collects the values in one pass, skips unknown keys, and
 * then demands all three. toJson always writes them in the same order.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.identity.CredentialType
import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * [CreateAuthSessionWithTokenRequest] json adapter.
 */
class CreateAuthSessionWithTokenRequestJsonAdapter(moshi: Moshi) : JsonAdapter<CreateAuthSessionWithTokenRequest>() {

    /**
     * fromJson matches keys by their position in this table: 0 is identityProvider, 1 is type and
     * 2 is token.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("identityProvider", "type", "token")
    private val identityProviderAdapter: JsonAdapter<IdentityProvider> =
        moshi.adapter(IdentityProvider::class.java, emptySet(), "identityProvider")
    private val credentialTypeAdapter: JsonAdapter<CredentialType> =
        moshi.adapter(CredentialType::class.java, emptySet(), "type")
    /**
     * This adapter handles only the token value.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "token")

    /**
     * The capacity is 22 plus the name length, which is 21 characters for "GeneratedJsonAdapter("
     * plus 1 for ')' plus the name. Here that gives 22 + 33 = 55 characters.
     */
    override fun toString(): String = buildString(22 + "CreateAuthSessionWithTokenRequest".length) {
        append("GeneratedJsonAdapter(").append("CreateAuthSessionWithTokenRequest").append(')')
    }

    /**
     * The return type allows null, but every path here either returns an instance or throws.
     */
    override fun fromJson(reader: JsonReader): CreateAuthSessionWithTokenRequest? {
        var _reader = reader
        var identityProviderValue: IdentityProvider? = null
        var type_: CredentialType? = null
        var token: String? = null
        _reader.beginObject()
        while (_reader.hasNext()) {
            when (_reader.selectName(options)) {
                0 -> identityProviderValue = identityProviderAdapter.fromJson(_reader) ?: throw Util.unexpectedNull(
                    "identityProvider",
                    "identityProvider", _reader
                )
                // A JSON null for type fails immediately instead of leaving type_ unset.
                1 -> type_ = credentialTypeAdapter.fromJson(_reader) ?: throw Util.unexpectedNull(
                    "type", "type",
                    _reader
                )
                2 -> token = stringAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("token", "token", _reader)
                -1 -> {
                    // Unknown keys are skipped, name and value together, so the loop stays in step
                    // with the object.
                    _reader.skipName()
                    _reader.skipValue()
                }
            }
        }
        _reader.endObject()
        // Any key still null at this point was never present in the input, and the error names the
        // first such key in argument order.
        return CreateAuthSessionWithTokenRequest(
            identityProviderValue ?: throw Util.missingProperty(
                "identityProvider", "identityProvider",
                _reader
            ), type_ ?: throw Util.missingProperty("type", "type", _reader), token ?: throw Util.missingProperty(
                "token",
                "token",
                _reader
            )
        )
    }

    /**
     * Writing null directly throws. nullSafe() is needed for nullable use.
     */
    override fun toJson(writer: JsonWriter, value: CreateAuthSessionWithTokenRequest?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        // All three keys are always written, because none of them can be null.
        writer.beginObject()
        writer.name("identityProvider")
        identityProviderAdapter.toJson(writer, value.identityProvider)
        writer.name("type")
        credentialTypeAdapter.toJson(writer, value.type)
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.endObject()
    }
}
