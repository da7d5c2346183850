/*
 * Converts PurchaseRegisterRequestBody to and from JSON with Moshi, handing each property to a
 * child adapter built once in the constructor. fromJson reads keys in any order into local
 * nullable variables. After the whole object is read, it checks that billingPlatformId, skuId and
 * purchaseToken were present and only then builds the body. toJson writes all five properties in a
 * fixed order.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.UUID

class PurchaseRegisterRequestBodyJsonAdapter(moshi: Moshi) :
    JsonAdapter<PurchaseRegisterRequestBody>() {
    /**
     * selectName returns a name's index in this list, so the when branches in fromJson depend on
     * this order; reordering names without renumbering the branches assigns values to the wrong
     * properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "billingPlatformId", "skuId", "purchaseToken",
        "priceCurrencyCode", "priceAmountMicros"
    )

    /**
     * Each child adapter is looked up once per adapter instance; the last argument is the property
     * name Moshi puts in error messages.
     */
    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(
        UUID::class.java, emptySet(),
        "billingPlatformId"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(),
        "skuId"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(),
        "priceCurrencyCode"
    )

    /**
     * javaObjectType asks for the boxed Long adapter, so a JSON null reads and writes as Kotlin
     * null.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(
        Long::class.javaObjectType, emptySet(),
        "priceAmountMicros"
    )

    override fun toString(): String = "GeneratedJsonAdapter(PurchaseRegisterRequestBody)"

    override fun fromJson(reader: JsonReader): PurchaseRegisterRequestBody {
        var billingPlatformId: UUID? = null
        var skuId: String? = null
        var purchaseToken: String? = null
        var priceCurrencyCode: String? = null
        var priceAmountMicros: Long? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // -1 means a name not in options, so that key and its value are skipped; a key that
            // repeats overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    billingPlatformId = uUIDAdapter.fromJson(reader)
                    if (billingPlatformId == null) {
                        // An explicit JSON null for a required property fails here, apart from the
                        // check for absent keys after the loop.
                        throw Util.unexpectedNull(
                            "billingPlatformId", "billingPlatformId",
                            reader
                        )
                    }
                }
                1 -> {
                    skuId = stringAdapter.fromJson(reader)
                    if (skuId == null) {
                        throw Util.unexpectedNull(
                            "skuId", "skuId",
                            reader
                        )
                    }
                }
                2 -> {
                    purchaseToken = stringAdapter.fromJson(reader)
                    if (purchaseToken == null) {
                        throw Util.unexpectedNull(
                            "purchaseToken", "purchaseToken",
                            reader
                        )
                    }
                }
                3 -> {
                    // Optional fields accept both an explicit null and an absent key, leaving null
                    // in either case.
                    priceCurrencyCode = nullableStringAdapter.fromJson(reader)
                }
                4 -> {
                    priceAmountMicros = nullableLongAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()

        // An absent key is only known once the object is consumed;
        // {"skuId":"a","purchaseToken":"t"} ends the loop with billingPlatformId still null and
        // throws here.
        if (billingPlatformId == null) {
            throw Util.missingProperty(
                "billingPlatformId", "billingPlatformId",
                reader
            )
        }

        if (skuId == null) {
            throw Util.missingProperty(
                "skuId", "skuId",
                reader
            )
        }

        if (purchaseToken == null) {
            throw Util.missingProperty(
                "purchaseToken", "purchaseToken",
                reader
            )
        }

        return PurchaseRegisterRequestBody(
            billingPlatformId = billingPlatformId,
            skuId = skuId,
            purchaseToken = purchaseToken,
            priceCurrencyCode = priceCurrencyCode,
            priceAmountMicros = priceAmountMicros
        )
    }

    override fun toJson(writer: JsonWriter, value_: PurchaseRegisterRequestBody?) {
        // A null value throws a NullPointerException instead of writing JSON null; callers that
        // need null must wrap the adapter with nullSafe().
        requireNotNull(value_) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("billingPlatformId")
        uUIDAdapter.toJson(writer, value_.billingPlatformId)
        writer.name("skuId")
        stringAdapter.toJson(writer, value_.skuId)
        writer.name("purchaseToken")
        stringAdapter.toJson(writer, value_.purchaseToken)
        // Null optional values go to the writer as JSON null, so whether the key appears depends
        // on the writer's serializeNulls setting.
        writer.name("priceCurrencyCode")
        nullableStringAdapter.toJson(writer, value_.priceCurrencyCode)
        writer.name("priceAmountMicros")
        nullableLongAdapter.toJson(writer, value_.priceAmountMicros)
        writer.endObject()
    }
}
