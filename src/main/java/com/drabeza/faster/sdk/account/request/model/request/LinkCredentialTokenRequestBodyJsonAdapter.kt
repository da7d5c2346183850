/*
 * Converts LinkCredentialTokenRequestBody to and from a JSON object with an identityProvider value
 * and a free-form credentials object. Unlike the email request, credentials is read as a map from
 * string keys to any values, so its contents are not checked here beyond not being null. Reading
 * needs both keys and skips unknown ones, while writing puts out the two keys in a fixed order.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class LinkCredentialTokenRequestBodyJsonAdapter(moshi: Moshi) : JsonAdapter<LinkCredentialTokenRequestBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("identityProvider",
            "credentials")

    private val identityProviderAdapter: JsonAdapter<IdentityProvider> =
            moshi.adapter(IdentityProvider::class.java, emptySet(), "identityProvider")

    /**
     * Built as the parameterized type Map<String, Any>; with Moshi's built-in adapters, nested
     * JSON comes back as maps, lists, strings, booleans and Doubles, so a whole number inside
     * credentials is read as a Double.
     */
    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(Types.newParameterizedType(
            MutableMap::class.java, String::class.java, Any::class.java), emptySet(), "credentials")

    override fun toString(): String = buildString(52) {
            append("GeneratedJsonAdapter(").append("LinkCredentialTokenRequestBody").append(')') }

    override fun fromJson(reader: JsonReader): LinkCredentialTokenRequestBody {
        var identityProvider: IdentityProvider? = null
        var credentials: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    identityProvider = identityProviderAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("identityProvider", "identityProvider", reader)
                }
                1 -> {
                    // An empty object {} is accepted and gives an empty map; only an explicit null
                    // for the whole value fails here.
                    credentials = mapOfStringAnyAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("credentials", "credentials", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are consumed with their whole value, so fields outside the two
                    // options never stop parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing key is reported here after the object ends, separately from the null check
        // inside the loop.
        return LinkCredentialTokenRequestBody(
                identityProvider = identityProvider ?: throw Util.missingProperty("identityProvider", "identityProvider", reader),
                credentials = credentials ?: throw Util.missingProperty("credentials", "credentials", reader))
    }

    override fun toJson(writer: JsonWriter, value: LinkCredentialTokenRequestBody?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("identityProvider")
        identityProviderAdapter.toJson(writer, value.identityProvider)
        writer.name("credentials")
        // With the built-in adapters, each map value is written according to its runtime type, so
        // the map should hold only types Moshi can serialize.
        mapOfStringAnyAdapter.toJson(writer, value.credentials)
        writer.endObject()
    }
}
