/*
 * Reads and writes LinkCredentialResponseBody, whose only field, conflict, is nullable and
 * defaults to null. fromJson records in a bit mask whether the conflict key appeared. It then
 * either calls the constructor directly or uses reflection to reach the Kotlin defaults
 * constructor, so the declared default applies. Nested Conflict values go through an adapter
 * obtained from Moshi.
 */
package com.drabeza.faster.sdk.account.request.model.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LinkCredentialResponseBodyJsonAdapter(moshi: Moshi) :
  JsonAdapter<LinkCredentialResponseBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("conflict")

  private val nullableConflictAdapter: JsonAdapter<LinkCredentialResponseBody.Conflict?> =
      moshi.adapter(LinkCredentialResponseBody.Conflict::class.java, emptySet(), "conflict")

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("LinkCredentialResponseBody").append(')') }

  override fun fromJson(reader: JsonReader): LinkCredentialResponseBody {
    reader.beginObject()
    var conflict: LinkCredentialResponseBody.Conflict? = null
    // All bits set means every parameter still takes its default, and clearing bit 0 marks
    // conflict as supplied.
    var _mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          conflict = nullableConflictAdapter.fromJson(reader)
          _mask0 = 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // {"conflict": null} leaves the mask at 0xfffffffe and takes the direct call, while {} keeps
    // -1 and takes the reflective path; both give conflict = null.
    return if (_mask0 == 0xfffffffe.toInt()) {
      LinkCredentialResponseBody(
          conflict = conflict
      )
    } else {
      val localConstructor: Constructor<LinkCredentialResponseBody> =
          this.constructorRef ?:
          LinkCredentialResponseBody::class.java.getDeclaredConstructor(LinkCredentialResponseBody.Conflict::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          conflict,
          _mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: LinkCredentialResponseBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("conflict")
    nullableConflictAdapter.toJson(writer, value_.conflict)
    writer.endObject()
  }

  @Volatile
  private var constructorRef: Constructor<LinkCredentialResponseBody>? = null
}
