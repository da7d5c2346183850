/*
 * Converts LinkCredentialResponseBody.ConflictedUser to and from a JSON object with five keys
 * using Moshi. fromJson reads the object's keys in any order and matches each one by index against
 * the options table. It decodes each value with a delegate adapter and keeps it in a local
 * variable, then builds the object only after the closing brace, once all five fields have been
 * seen. toJson writes the same five keys in a fixed order. The delegate adapters are taken from
 * the Moshi instance once, at construction, and reused on every call.
 */
package com.drabeza.faster.sdk.account.request.model.response

import com.drabeza.faster.sdk.account.identity.IdentityType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LinkCredentialResponseBody_ConflictedUserJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LinkCredentialResponseBody.ConflictedUser>() {
    /**
     * selectName returns the position of the matched name in this list, and the when branches in
     * fromJson depend on it: 0 is userId, 1 sessionId, 2 identity, 3 type, 4 authToken, and -1
     * means the name is not in the list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("userId", "sessionId", "identity", "type",
        "authToken")

    /**
     * This single String adapter reads and writes userId, sessionId, identity and authToken.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userId")

    private val identityTypeAdapter: JsonAdapter<IdentityType> = moshi.adapter(IdentityType::class.java, emptySet(),
        "type")

    /**
     * 63 is only an initial capacity for the builder and does not limit the length.
     */
    override fun toString(): String = buildString(63) {
        append("GeneratedJsonAdapter(").append("LinkCredentialResponseBody.ConflictedUser").append(')')
    }

    override fun fromJson(reader: JsonReader): LinkCredentialResponseBody.ConflictedUser {
        var userId: String? = null
        var sessionId: String? = null
        var identity: String? = null
        var type: IdentityType? = null
        var authToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a field fails at once through Util.unexpectedNull,
                // which names the field and the reader path. It is not treated as if the key were
                // absent.
                0 -> userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "userId",
                    reader)
                1 -> sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
                    "sessionId", reader)
                2 -> identity = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("identity", "identity",
                    reader)
                3 -> type = identityTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                4 -> authToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authToken", "authToken",
                    reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be consumed as well as the name so that the next hasNext and
                    // selectName start at the following key.
                    reader.skipValue()
                }
            }
        }
        // Fields are checked only after the object closes, so if a key appears twice, the last
        // value wins.
        reader.endObject()
        // For example, an object with userId, sessionId, identity and type but no authToken gets
        // this far with authToken still null, and Util.missingProperty then throws for authToken.
        return LinkCredentialResponseBody.ConflictedUser(
            userId = userId ?: throw Util.missingProperty("userId", "userId", reader),
            sessionId = sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader),
            identity = identity ?: throw Util.missingProperty("identity", "identity", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
            authToken = authToken ?: throw Util.missingProperty("authToken", "authToken", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: LinkCredentialResponseBody.ConflictedUser?) {
        // Nullable values must go through a nullSafe() wrapper, which handles null before this
        // method is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are always written in this order, whatever the order in the input, and unknown keys
        // skipped while reading are not written.
        writer.beginObject()
        writer.name("userId")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("sessionId")
        stringAdapter.toJson(writer, value_.sessionId)
        writer.name("identity")
        stringAdapter.toJson(writer, value_.identity)
        writer.name("type")
        identityTypeAdapter.toJson(writer, value_.type)
        writer.name("authToken")
        stringAdapter.toJson(writer, value_.authToken)
        writer.endObject()
    }
}
