/*
 * Converts ListIdentitiesResponseBodyEntry to and from a JSON object with Moshi. fromJson matches
 * each key by its index in the options table. It hands the value to the delegate for that field's
 * type (IdentityType, String, IdentityProvider or IdentityValidationStatus) and stores the result
 * in a nullable local. After the object closes, it builds the entry and requires all five fields.
 * toJson writes the same keys back in a fixed order. Every delegate comes from the Moshi instance
 * given at construction and is kept for the life of this adapter.
 */
package com.drabeza.faster.sdk.account.request.model.response

import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.drabeza.faster.sdk.account.identity.IdentityType
import com.drabeza.faster.sdk.account.identity.IdentityValidationStatus
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ListIdentitiesResponseBodyEntryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ListIdentitiesResponseBodyEntry>() {
    /**
     * The branch numbers in fromJson follow this order: 0 type, 1 key, 2 linkedAt, 3 provider, 4
     * validationStatus. A name not in the list gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "key", "linkedAt", "provider",
        "validationStatus")

    private val identityTypeAdapter: JsonAdapter<IdentityType> = moshi.adapter(IdentityType::class.java, emptySet(),
        "type")

    /**
     * This adapter is shared by key and linkedAt, so linkedAt is kept as a plain string.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "key")

    private val identityProviderAdapter: JsonAdapter<IdentityProvider> = moshi.adapter(IdentityProvider::class.java,
        emptySet(), "provider")

    /**
     * How each enum-like value is spelled in JSON is decided by the adapter Moshi returns for that
     * type, not by this class.
     */
    private val identityValidationStatusAdapter: JsonAdapter<IdentityValidationStatus> =
            moshi.adapter(IdentityValidationStatus::class.java, emptySet(), "validationStatus")

    /**
     * The argument is a starting capacity for the builder, not a limit.
     */
    override fun toString(): String = buildString(53) {
        append("GeneratedJsonAdapter(").append("ListIdentitiesResponseBodyEntry").append(')')
    }

    override fun fromJson(reader: JsonReader): ListIdentitiesResponseBodyEntry {
        var type: IdentityType? = null
        var key: String? = null
        var linkedAt: String? = null
        var provider: IdentityProvider? = null
        var validationStatus: IdentityValidationStatus? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present with a JSON null value throws through Util.unexpectedNull
                // at once. This is a different error from a missing key, which is reported only
                // after the object ends.
                0 -> type = identityTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                1 -> key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key", reader)
                2 -> linkedAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("linkedAt", "linkedAt",
                    reader)
                3 -> provider = identityProviderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provider",
                    "provider", reader)
                4 -> validationStatus = identityValidationStatusAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("validationStatus", "validationStatus", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well as the name keeps the reader on the next key.
                    // Without it, the loop would read the unknown value as a name.
                    reader.skipValue()
                }
            }
        }
        // Duplicate keys overwrite the local variable, so the last occurrence is the one used.
        reader.endObject()
        // For example, {"type":…,"key":"k","linkedAt":"t","provider":…} with no validationStatus
        // reaches here with validationStatus null and throws Util.missingProperty for it.
        return ListIdentitiesResponseBodyEntry(
            type = type ?: throw Util.missingProperty("type", "type", reader),
            key = key ?: throw Util.missingProperty("key", "key", reader),
            linkedAt = linkedAt ?: throw Util.missingProperty("linkedAt", "linkedAt", reader),
            provider = provider ?: throw Util.missingProperty("provider", "provider", reader),
            validationStatus = validationStatus ?: throw Util.missingProperty("validationStatus", "validationStatus",
                reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ListIdentitiesResponseBodyEntry?) {
        // A null value is rejected here, so callers with nullable values must use nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Output always contains exactly these five keys in this order.
        writer.beginObject()
        writer.name("type")
        identityTypeAdapter.toJson(writer, value_.type)
        writer.name("key")
        stringAdapter.toJson(writer, value_.key)
        writer.name("linkedAt")
        stringAdapter.toJson(writer, value_.linkedAt)
        writer.name("provider")
        identityProviderAdapter.toJson(writer, value_.provider)
        writer.name("validationStatus")
        identityValidationStatusAdapter.toJson(writer, value_.validationStatus)
        writer.endObject()
    }
}
