/*
 * Hand-written Moshi adapter for ErrorResponseBody that reads only the description key.
 */
package com.drabeza.faster.sdk.services.http

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Reads {"description": ...}; other keys are skipped.
 */
internal class ErrorResponseBodyJsonAdapter(moshi: Moshi) : JsonAdapter<ErrorResponseBody>() {
    private val options = JsonReader.Options.of("description")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java)

    override fun fromJson(reader: JsonReader): ErrorResponseBody {
        var description: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, 0 for description and -1 for any
            // other key. Traced: {"code":5,"description":"x"} skips code and yields description
            // "x".
            when (reader.selectName(options)) {
                0 -> description = nullableStringAdapter.fromJson(reader)
                else -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // An object with no description key yields ErrorResponseBody(null).
        return ErrorResponseBody(description)
    }

    /**
     * The description key is always written, with the value of a null argument taken as null.
     */
    override fun toJson(writer: JsonWriter, value: ErrorResponseBody?) {
        writer.beginObject().name("description")
        nullableStringAdapter.toJson(writer, value?.description)
        writer.endObject()
    }
}
