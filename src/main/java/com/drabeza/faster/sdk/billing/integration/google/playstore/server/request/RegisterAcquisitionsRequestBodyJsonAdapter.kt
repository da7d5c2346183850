/*
 * Converts RegisterAcquisitionsRequestBody to and from JSON with Moshi, reading billingPlatformId
 * through a UUID adapter and acquisitions through a List<SkuAcquisition> adapter, both built once
 * in the constructor. fromJson accepts the two keys in any order and skips unknown ones. It throws
 * if either key is null or missing. toJson writes both keys in a fixed order.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.UUID

class RegisterAcquisitionsRequestBodyJsonAdapter(moshi: Moshi) :
    JsonAdapter<RegisterAcquisitionsRequestBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "billingPlatformId", "acquisitions"
    )

    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(
        UUID::class.java, emptySet(),
        "billingPlatformId"
    )

    /**
     * Types.newParameterizedType builds the List<SkuAcquisition> type so that Moshi resolves a
     * list adapter, which converts each element with the SkuAcquisition adapter.
     */
    private val listOfSkuAcquisitionAdapter: JsonAdapter<List<SkuAcquisition>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, SkuAcquisition::class.java), emptySet(),
            "acquisitions"
        )

    override fun toString(): String = "GeneratedJsonAdapter(RegisterAcquisitionsRequestBody)"

    override fun fromJson(reader: JsonReader): RegisterAcquisitionsRequestBody {
        var billingPlatformId: UUID? = null
        var acquisitions: List<SkuAcquisition>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Indexes 0 and 1 follow the order of names in options; -1 marks an unknown key, whose
            // name and value are skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    billingPlatformId = uUIDAdapter.fromJson(reader)
                    if (billingPlatformId == null) {
                        throw Util.unexpectedNull(
                            "billingPlatformId", "billingPlatformId",
                            reader
                        )
                    }
                }

                1 -> {
                    acquisitions = listOfSkuAcquisitionAdapter.fromJson(reader)
                    // An explicit null list is rejected, but an empty array [] passes and yields
                    // an empty list.
                    if (acquisitions == null) {
                        throw Util.unexpectedNull(
                            "acquisitions", "acquisitions",
                            reader
                        )
                    }
                }
            }
        }
        reader.endObject()

        if (billingPlatformId == null) {
            throw Util.missingProperty(
                "billingPlatformId", "billingPlatformId",
                reader
            )
        }

        // An absent key is only detectable after the loop; an object holding only
        // billingPlatformId leaves acquisitions null and throws here.
        if (acquisitions == null) {
            throw Util.missingProperty(
                "acquisitions", "acquisitions",
                reader
            )
        }

        return RegisterAcquisitionsRequestBody(
            billingPlatformId = billingPlatformId,
            acquisitions = acquisitions
        )
    }

    override fun toJson(writer: JsonWriter, value_: RegisterAcquisitionsRequestBody?) {
        // Null throws instead of writing JSON null; wrap the adapter with nullSafe() to allow it.
        requireNotNull(value_) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("billingPlatformId")
        uUIDAdapter.toJson(writer, value_.billingPlatformId)
        writer.name("acquisitions")
        listOfSkuAcquisitionAdapter.toJson(writer, value_.acquisitions)
        writer.endObject()
    }
}
