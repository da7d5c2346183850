/*
 * Converts LinkCredentialEmailRequestBody to and from a JSON object holding an identityProvider
 * value and a nested credentials object. The nested object goes through whatever adapter Moshi
 * supplies for LinkCredentialEmailBody, so that adapter's rules for email, password and type apply
 * inside credentials. When reading, both keys are required and must not be null, and other keys
 * are skipped. The result is built with the primary constructor and named arguments, with no
 * reflection.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class LinkCredentialEmailRequestBodyJsonAdapter(moshi: Moshi) : JsonAdapter<LinkCredentialEmailRequestBody>() {
    /**
     * selectName returns 0 for identityProvider, 1 for credentials and -1 for anything else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("identityProvider",
            "credentials")

    private val identityProviderAdapter: JsonAdapter<IdentityProvider> =
            moshi.adapter(IdentityProvider::class.java, emptySet(), "identityProvider")

    /**
     * Resolved through Moshi, so the adapter registered for LinkCredentialEmailBody handles the
     * whole nested object.
     */
    private val linkCredentialEmailBodyAdapter: JsonAdapter<LinkCredentialEmailBody> =
            moshi.adapter(LinkCredentialEmailBody::class.java, emptySet(), "credentials")

    override fun toString(): String = buildString(52) {
            append("GeneratedJsonAdapter(").append("LinkCredentialEmailRequestBody").append(')') }

    override fun fromJson(reader: JsonReader): LinkCredentialEmailRequestBody {
        var identityProvider: IdentityProvider? = null
        var credentials: LinkCredentialEmailBody? = null
        reader.beginObject()
        // If a key appears twice the later value wins, since each case simply overwrites its
        // local.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null fails here with the reader's path, while a missing key fails
                    // only after endObject.
                    identityProvider = identityProviderAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("identityProvider", "identityProvider", reader)
                }
                1 -> {
                    credentials = linkCredentialEmailBodyAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("credentials", "credentials", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes a whole nested value, so an unknown key holding an array
                    // or object is passed over in one call.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The checks run in argument order, so when both keys are absent the error names
        // identityProvider.
        return LinkCredentialEmailRequestBody(
                identityProvider = identityProvider ?: throw Util.missingProperty("identityProvider", "identityProvider", reader),
                credentials = credentials ?: throw Util.missingProperty("credentials", "credentials", reader))
    }

    /**
     * Always writes identityProvider first, then credentials through the nested adapter.
     */
    override fun toJson(writer: JsonWriter, value: LinkCredentialEmailRequestBody?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("identityProvider")
        identityProviderAdapter.toJson(writer, value.identityProvider)
        writer.name("credentials")
        linkCredentialEmailBodyAdapter.toJson(writer, value.credentials)
        writer.endObject()
    }
}
