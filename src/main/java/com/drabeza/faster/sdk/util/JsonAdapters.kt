/*
 * Configures Moshi for the SDK: Date and UUID are read and written as text, and a factory writes a
 * Pair as a two-element JSON array, handing each half to the adapter Moshi gives for that type
 * argument.
 */
package com.drabeza.faster.sdk.util

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.ParameterizedType
import java.util.Date
import java.util.UUID

/**
 * Dates as ISO 8601 text in UTC ([DateFormat]).
 */
object DateJsonAdapter {
    @ToJson
    fun toJson(date: Date): String = DateFormat.formatter().format(date)

    /**
     * Text that does not match DateFormat.PATTERN makes parse throw ParseException.
     */
    @FromJson
    fun fromJson(text: String): Date = DateFormat.formatter().parse(text)!!
}

object UUIDJsonAdapter {
    @ToJson
    fun toJson(uuid: UUID): String = uuid.toString()

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, which fails the read.
     */
    @FromJson
    fun fromJson(text: String): UUID = UUID.fromString(text)
}

/**
 * A Pair as a two-element JSON array.
 */
val PairJsonAdapterFactory = JsonAdapter.Factory { type, annotations, moshi ->
    if (annotations.isNotEmpty() || Types.getRawType(type) != Pair::class.java || type !is ParameterizedType) {
        // Returning null lets Moshi try its other factories, so annotated uses, non-Pair types and
        // a raw Pair without type arguments fall through here.
        null
    } else {
        // The element adapters are looked up once, when this Pair adapter is built, and reused for
        // every read and write.
        val first = moshi.adapter<Any?>(type.actualTypeArguments[0])
        val second = moshi.adapter<Any?>(type.actualTypeArguments[1])
        object : JsonAdapter<Pair<Any?, Any?>>() {
            override fun fromJson(reader: JsonReader): Pair<Any?, Any?> {
                reader.beginArray()
                // first is read before second; endArray throws if the array holds more than two
                // values.
                val pair = first.fromJson(reader) to second.fromJson(reader)
                reader.endArray()
                return pair
            }

            override fun toJson(writer: JsonWriter, value: Pair<Any?, Any?>?) {
                writer.beginArray()
                first.toJson(writer, value?.first)
                second.toJson(writer, value?.second)
                writer.endArray()
            }
        }.nullSafe()
    }
}

/**
 * The SDK's Moshi: Date, UUID and Pair adapters, the shipped generated adapters, and reflection
 * for other Kotlin classes.
 */
fun fasterMoshiBuilder(): Moshi.Builder = Moshi.Builder()
    .add(DateJsonAdapter)
    .add(UUIDJsonAdapter)
    .add(PairJsonAdapterFactory)
    .addLast(KotlinJsonAdapterFactory())
