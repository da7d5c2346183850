/*
 * Reads and writes RegisteredAcquisition as a JSON object with the members "key", "skuId", "type"
 * and "purchaseToken". Each member is decoded by an adapter taken from the supplied Moshi
 * instance. fromJson gathers values into nullable locals while scanning the object and constructs
 * the result only after endObject, so any absent or null member fails the whole read. toJson emits
 * the four members in the same fixed order.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.response

import com.drabeza.faster.sdk.billing.model.EntityKey
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.UUID

class RegisteredAcquisitionJsonAdapter(moshi: Moshi) : JsonAdapter<RegisteredAcquisition>() {

    /**
     * Positions in this list are the indexes that selectName returns, from 0 for "key" to 3 for
     * "purchaseToken", and the branches in fromJson depend on that order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "key",
        "skuId",
        "type",
        "purchaseToken",
    )

    /**
     * Types.newParameterizedType builds the type EntityKey<UUID>, so Moshi resolves an adapter for
     * that exact parameterization rather than for a raw EntityKey.
     */
    private val entityKeyOfUUIDAdapter: JsonAdapter<EntityKey<UUID>> =
        moshi.adapter<EntityKey<UUID>>(
            Types.newParameterizedType(
                EntityKey::class.java,
                UUID::class.java,
            ),
            emptySet(),
            "key",
        )

    /**
     * Both String members, skuId and purchaseToken, share this one adapter; the "skuId" label only
     * names the lookup.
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
     * 43 is the exact text length: 21 prefix characters, 21 for the class name and the closing
     * parenthesis.
     */
    override fun toString(): String =
        buildString(43) {
            append("GeneratedJsonAdapter(")
            append("RegisteredAcquisition")
            append(')')
        }

    override fun fromJson(reader: JsonReader): RegisteredAcquisition {
        var key: EntityKey<UUID>? = null
        var skuId: String? = null
        var type: GooglePlayExternalSkuType? = null
        var purchaseToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown names give -1. A repeated known name is decoded again, and its later value
            // replaces the earlier one.
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for a member throws JsonDataException immediately, while an
                    // absent member is only detected after the loop.
                    key =
                        entityKeyOfUUIDAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "key",
                                "key",
                                reader,
                            )
                }
                1 -> {
                    skuId =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "skuId",
                                "skuId",
                                reader,
                            )
                }
                2 -> {
                    type =
                        googlePlayExternalSkuTypeAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "type",
                                "type",
                                reader,
                            )
                }
                3 -> {
                    // The same String adapter as skuId decodes this value, so both members follow
                    // identical string-reading rules.
                    purchaseToken =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "purchaseToken",
                                "purchaseToken",
                                reader,
                            )
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both name and value leaves the reader at the next member, consuming
                    // nested objects or arrays whole.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The checks run in constructor-argument order. For example, if both "key" and "type" are
        // missing, the error names "key", because it is checked first.
        return RegisteredAcquisition(
            key = key ?: throw Util.missingProperty("key", "key", reader),
            skuId = skuId ?: throw Util.missingProperty("skuId", "skuId", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
            purchaseToken = purchaseToken ?: throw Util.missingProperty("purchaseToken", "purchaseToken", reader),
        )
    }

    /**
     * Passing null throws NullPointerException, so writing a nullable value needs nullSafe()
     * around this adapter.
     */
    override fun toJson(writer: JsonWriter, value_: RegisteredAcquisition?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Members are written in the same order as the options list, and each one is delegated to
        // its field's adapter.
        writer.beginObject()
        writer.name("key")
        entityKeyOfUUIDAdapter.toJson(writer, value_.key)
        writer.name("skuId")
        stringAdapter.toJson(writer, value_.skuId)
        writer.name("type")
        googlePlayExternalSkuTypeAdapter.toJson(writer, value_.type)
        writer.name("purchaseToken")
        stringAdapter.toJson(writer, value_.purchaseToken)
        writer.endObject()
    }
}
