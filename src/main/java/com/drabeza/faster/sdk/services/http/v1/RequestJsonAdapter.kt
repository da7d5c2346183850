/*
 * Converts Request objects to and from JSON objects with Moshi. Each field goes through its own
 * adapter, obtained from the Moshi instance passed to the constructor. Reading collects field
 * values into locals, plus a bit mask recording which defaulted fields appeared. It then builds
 * the Request either directly or through the defaults constructor. Writing always emits all six
 * fields in a fixed order.
 */
package com.drabeza.faster.sdk.services.http.v1

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

class RequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Request>() {
  /**
   * The order of names must match the when branches in fromJson, because selectName returns the
   * index of a listed name, or -1 for any name not listed.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("method", "path", "headers", "body", "priority", "createdAt")

  private val httpMethodAdapter: JsonAdapter<HttpMethod> = moshi.adapter(HttpMethod::class.java, emptySet(), "method")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "path")

  private val nullableListOfPairOfStringStringAdapter: JsonAdapter<List<Pair<String, String>>?> = moshi.adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(Pair::class.java, String::class.java, String::class.java)), emptySet(), "headers")

  private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>?> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "body")

  private val requestPriorityAdapter: JsonAdapter<RequestPriority> = moshi.adapter(RequestPriority::class.java, emptySet(), "priority")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "createdAt")

  /**
   * Caches the defaults constructor, which is looked up on first need. It is volatile so other
   * threads see the cached value, and a race between threads only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<Request>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Request").append(')')
    }

  override fun fromJson(reader: JsonReader): Request {
    var method: HttpMethod? = null
    var path: String? = null
    var headers: List<Pair<String, String>>? = null
    var body: Map<String, Any?>? = null
    var priority: RequestPriority? = null
    var createdAt: Date? = null
    // Starts with every bit set. Reading headers, body, priority or createdAt clears bit 2, 3, 4
    // or 5, matching that parameter's position, so a bit still set marks a parameter that must
    // take its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          method = httpMethodAdapter.fromJson(reader)
          if (method == null) {
            // method and path have no defaults, so an explicit null is rejected at once, while
            // their absence is only detected after the loop.
            throw Util.unexpectedNull("method", "method", reader)
          }
        }
        1 -> {
          path = stringAdapter.fromJson(reader)
          if (path == null) {
            throw Util.unexpectedNull("path", "path", reader)
          }
        }
        2 -> {
          headers = nullableListOfPairOfStringStringAdapter.fromJson(reader)
          // The bit is cleared even when headers is read as null, so an explicit JSON null is kept
          // instead of being replaced by the default.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          body = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          priority = requestPriorityAdapter.fromJson(reader)
          if (priority == null) {
            throw Util.unexpectedNull("priority", "priority", reader)
          }
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          createdAt = dateAdapter.fromJson(reader)
          if (createdAt == null) {
            throw Util.unexpectedNull("createdAt", "createdAt", reader)
          }
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffc3 has bits 2 to 5 cleared, meaning every defaulted field appeared. In that case
    // priority and createdAt were read and passed their null checks, so the non-null casts below
    // hold.
    if (mask0 == 0xffffffc3.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return Request(
          method = method ?: throw Util.missingProperty("method", "method", reader),
          path = path ?: throw Util.missingProperty("path", "path", reader),
          headers = headers,
          body = body,
          priority = priority as RequestPriority,
          createdAt = createdAt as Date
      )
    }
    // Reflectively invoke the synthetic defaults constructor
    val localConstructor: Constructor<Request> = this.constructorRef ?:
        Request::class.java.getDeclaredConstructor(HttpMethod::class.java, String::class.java,
        List::class.java, Map::class.java, RequestPriority::class.java, Date::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Example: JSON with only method, path and priority clears just bit 4, leaving mask0 at
    // 0xffffffef. Bits 2, 3 and 5 stay set, so headers, body and createdAt take their defaults.
    // The trailing null fills the constructor marker parameter.
    return localConstructor.newInstance(
        method ?: throw Util.missingProperty("method", "method", reader),
        path ?: throw Util.missingProperty("path", "path", reader),
        headers,
        body,
        priority,
        createdAt,
        mask0,
        null
    )
  }

  /**
   * A null Request is rejected; wrapping the adapter with nullSafe allows it. Every field name is
   * written in the same order as options, including headers and body when they are null.
   */
  override fun toJson(writer: JsonWriter, value_: Request?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("method")
    httpMethodAdapter.toJson(writer, value_.method)
    writer.name("path")
    stringAdapter.toJson(writer, value_.path)
    writer.name("headers")
    nullableListOfPairOfStringStringAdapter.toJson(writer, value_.headers)
    writer.name("body")
    nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.body)
    writer.name("priority")
    requestPriorityAdapter.toJson(writer, value_.priority)
    writer.name("createdAt")
    dateAdapter.toJson(writer, value_.createdAt)
    writer.endObject()
  }
}
