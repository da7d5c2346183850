/*
 * Converts Request objects to and from JSON objects with the keys method, path, body, priority and
 * createdAt, handing each value to an adapter taken from the Moshi instance at construction.
 * fromJson accepts the keys in any order and skips unknown ones. It records in a bit mask which of
 * body, priority and createdAt were read, and that mask decides whether Request's constructor is
 * called directly or a reflective default-argument constructor cached in constructorRef is used.
 * toJson always writes all five keys in a fixed order.
 */
package com.drabeza.faster.sdk.services.http.v2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

@Suppress("DEPRECATION")
class RequestJsonAdapter(moshi: Moshi) : JsonAdapter<Request>() {
  /**
   * The position of each name here is the index selectName returns, so this order must match the
   * cases 0 to 4 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.
      of("method", "path", "body", "priority",
      "createdAt")

  private val httpMethodAdapter: JsonAdapter<HttpMethod> =
      moshi.adapter(HttpMethod::class.java, emptySet(), "method")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "path")

  private val nullableRequestBodyAdapter: JsonAdapter<RequestBody?> =
      moshi.adapter(RequestBody::class.java, emptySet(), "body")

  private val requestPriorityAdapter: JsonAdapter<RequestPriority> =
      moshi.adapter(RequestPriority::class.java, emptySet(), "priority")

  private val dateAdapter: JsonAdapter<Date> =
      moshi.adapter(Date::class.java, emptySet(), "createdAt")

  /**
   * Filled by the first fromJson call that needs the reflective constructor and reused afterwards;
   * volatile so other threads see the stored reference.
   */
  @Volatile
  private var constructorRef: Constructor<Request>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Request").append(')') }

  override fun fromJson(reader: JsonReader): Request {
    var method: HttpMethod? = null
    var path: String? = null
    var body: RequestBody? = null
    var priority: RequestPriority? = null
    var createdAt: Date? = null
    // Starts with every bit set. Reading body, priority or createdAt clears bit 2, 3 or 4
    // respectively, so any bit still set afterwards means that key was absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> method = httpMethodAdapter.fromJson(reader) ?: throw Util.unexpectedNull("method",
            "method", reader)
        1 -> path = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("path", "path",
            reader)
        2 -> {
          // Unlike the other values, a JSON null body is accepted and stored as null.
          body = nullableRequestBodyAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          priority = requestPriorityAdapter.fromJson(reader) ?: throw Util.unexpectedNull("priority",
              "priority", reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          createdAt = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt",
              "createdAt", reader)
          mask0 = mask0 and 0x10.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -1 with bits 2 to 4 cleared is 0xffffffe3, meaning all three optional keys were read and the
    // plain constructor applies; if only body was missing, the mask is 0xffffffe7 and the else
    // branch runs.
    if (mask0 == 0xffffffe3.toInt()) {
      return Request(
        method = method ?: throw Util.missingProperty("method", "method", reader),
        path = path ?: throw Util.missingProperty("path", "path", reader),
        body = body,
        priority = priority as RequestPriority,
        createdAt = createdAt as Date
      )
    } else {
      val localConstructor: Constructor<Request> =
          this.constructorRef ?:
          Request::class.java.getDeclaredConstructor(HttpMethod::class.java, String::class.java,
          RequestBody::class.java, RequestPriority::class.java, Date::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Kotlin's default-argument constructor uses Request's default for each property whose mask
      // bit is still set; the trailing null fills the marker parameter.
      return localConstructor.newInstance(
          method ?: throw Util.missingProperty("method", "method", reader),
          path ?: throw Util.missingProperty("path", "path", reader),
          body,
          priority,
          createdAt,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Request?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("method")
    httpMethodAdapter.toJson(writer, value_.method)
    writer.name("path")
    stringAdapter.toJson(writer, value_.path)
    writer.name("body")
    nullableRequestBodyAdapter.toJson(writer, value_.body)
    writer.name("priority")
    requestPriorityAdapter.toJson(writer, value_.priority)
    writer.name("createdAt")
    dateAdapter.toJson(writer, value_.createdAt)
    writer.endObject()
  }
}
