/*
 * Converts between JSON objects and RegisterPurchaseResponseBody, reading the "skuId" and "type"
 * members through per-field adapters obtained from the Moshi instance passed in. fromJson collects
 * each member into a nullable local while scanning, and builds the body only after the object
 * closes, so both members must be present and non-null. toJson writes the same two names back in a
 * fixed order.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RegisterPurchaseResponseBodyJsonAdapter(moshi: Moshi) :
    JsonAdapter<RegisterPurchaseResponseBody>() {

    /**
     * The order of names here sets the indexes that selectName returns: "skuId" is 0 and "type" is
     * 1. Reordering this list means renumbering the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "skuId",
        "type",
    )

    /**
     * The third argument only labels this field in Moshi's lookup; the adapter itself is a plain
     * String adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "skuId",
    )

    private val googlePlayExternalSkuTypeAdapter: JsonAdapter<GooglePlayExternalSkuType> =
        moshi.adapter<GooglePlayExternalSkuType>(
            GooglePlayExternalSkuType::class.java,
            emptySet(),
            "type",
        )

    /**
     * The capacity 50 equals the text length: 21 characters of prefix, 28 for the class name and
     * one closing parenthesis.
     */
    override fun toString(): String =
        buildString(50) {
            append("GeneratedJsonAdapter(")
            append("RegisterPurchaseResponseBody")
            append(')')
        }

    override fun fromJson(reader: JsonReader): RegisterPurchaseResponseBody {
        var skuId: String? = null
        var type: GooglePlayExternalSkuType? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A name repeated in the input is decoded again and overwrites the earlier value, so
            // the last occurrence wins.
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws JsonDataException here, separately from the
                    // missing-member check after the loop.
                    skuId =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "skuId",
                                "skuId",
                                reader,
                            )
                }
                1 -> {
                    type =
                        googlePlayExternalSkuTypeAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "type",
                                "type",
                                reader,
                            )
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well as the name leaves the reader at the next member,
                    // and an unknown nested object or array is consumed whole.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A local that is still null means the member never appeared, which throws
        // JsonDataException naming it.
        return RegisterPurchaseResponseBody(
            skuId = skuId ?: throw Util.missingProperty("skuId", "skuId", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: RegisterPurchaseResponseBody?) {
        // A null body throws NullPointerException, so a nullable value needs this adapter wrapped
        // with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("skuId")
        stringAdapter.toJson(writer, value_.skuId)
        writer.name("type")
        googlePlayExternalSkuTypeAdapter.toJson(writer, value_.type)
        writer.endObject()
    }
}
