/*
 * Converts LinkCredentialEmailBody to and from a JSON object with the keys email, password and
 * type, handing each value to a Moshi adapter fetched once in the constructor. Reading collects
 * the three fields into nullable locals and skips unknown keys. It then builds the object through
 * a constructor found by reflection, which takes a bit mask saying which parameters fall back to
 * their defaults. email and password must be present and non-null, while type may be left out and
 * then takes its default.
 */
package com.drabeza.faster.sdk.account.request.model.request

import com.drabeza.faster.sdk.account.identity.CredentialType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class LinkCredentialEmailBodyJsonAdapter(moshi: Moshi) :
    JsonAdapter<LinkCredentialEmailBody>() {
    /**
     * The order here sets the numbers selectName returns below: 0 for email, 1 for password, 2 for
     * type and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("email", "password", "type")

    /**
     * One String adapter serves both email and password.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "email")

    private val credentialTypeAdapter: JsonAdapter<CredentialType> =
            moshi.adapter(CredentialType::class.java, emptySet(), "type")

    @Volatile
    private var constructorRef: Constructor<LinkCredentialEmailBody>? = null

    override fun toString(): String = buildString(45) {
            append("GeneratedJsonAdapter(").append("LinkCredentialEmailBody").append(')') }

    override fun fromJson(reader: JsonReader): LinkCredentialEmailBody {
        var email: String? = null
        var password: String? = null
        var type: CredentialType? = null
        // Every bit starts set, so every parameter with a default uses it; reading type clears bit
        // 2 (value 4), turning -1 into -5 so that the parsed type is kept.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null fails here at once, while a missing key is only caught
                    // after the loop by missingProperty.
                    email = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("email", "email", reader)
                }
                1 -> {
                    password = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("password", "password", reader)
                }
                2 -> {
                    type = credentialTypeAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("type", "type", reader)
                    // Clear the "type" bit so the constructor keeps the parsed value
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        @Suppress("NAME_SHADOWING")
        var constructorRef = constructorRef
        if (constructorRef == null) {
            // Matches the constructor that takes the three fields plus the int mask and a marker
            // parameter; null is passed for the marker.
            constructorRef = LinkCredentialEmailBody::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, CredentialType::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = constructorRef
        }
        // type is passed even when it is null, because while its bit is still set in mask0 the
        // constructor uses the default instead.
        return constructorRef.newInstance(email ?: throw Util.missingProperty("email", "email", reader),
                password ?: throw Util.missingProperty("password", "password", reader), type,
                mask0,
                null).also { localVariable0 ->
                    return localVariable0
        }
    }

    /**
     * Always writes all three keys in the same order; a null value is refused unless the adapter
     * is wrapped with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: LinkCredentialEmailBody?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("password")
        stringAdapter.toJson(writer, value.password)
        writer.name("type")
        credentialTypeAdapter.toJson(writer, value.type)
        writer.endObject()
    }
}
