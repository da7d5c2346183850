/*
 * Converts between JSON objects and CreateUserSessionResponseBody, whose five fields are all
 * required, non-null strings. fromJson walks the object's keys and matches each against a fixed
 * option list by index. It keeps each value in a local variable and rejects an explicit null at
 * once. After the object closes, it throws for the first absent key and otherwise builds the body.
 * toJson writes the same five keys in a fixed order, and a single string adapter taken from the
 * Moshi instance serves every field in both directions.
 */
package com.drabeza.faster.sdk.account.request.model.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CreateUserSessionResponseBodyJsonAdapter(moshi: Moshi) :
  JsonAdapter<CreateUserSessionResponseBody>() {
  /**
   * Key order sets the indices selectName returns: 0 is userId and 4 is expiresAt. Reordering
   * these strings means renumbering the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("userId", "authSessionId",
      "sessionId", "userToken", "expiresAt")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("CreateUserSessionResponseBody").append(')') }

  override fun fromJson(reader: JsonReader): CreateUserSessionResponseBody {
    reader.beginObject()
    var userId: String? = null
    var authSessionId: String? = null
    var sessionId: String? = null
    var userToken: String? = null
    var expiresAt: String? = null
    while (reader.hasNext()) {
      // Index -1 means a key not in options, so both its name and its value are skipped and extra
      // fields do not fail parsing. A repeated known key simply overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> {
          userId = stringAdapter.fromJson(reader)
          if (userId == null) {
            throw Util.unexpectedNull("userId", "userId", reader)
          }
        }
        1 -> {
          authSessionId = stringAdapter.fromJson(reader)
          if (authSessionId == null) {
            throw Util.unexpectedNull("authSessionId", "authSessionId", reader)
          }
        }
        2 -> {
          sessionId = stringAdapter.fromJson(reader)
          if (sessionId == null) {
            throw Util.unexpectedNull("sessionId", "sessionId", reader)
          }
        }
        3 -> {
          userToken = stringAdapter.fromJson(reader)
          if (userToken == null) {
            throw Util.unexpectedNull("userToken", "userToken", reader)
          }
        }
        4 -> {
          expiresAt = stringAdapter.fromJson(reader)
          if (expiresAt == null) {
            throw Util.unexpectedNull("expiresAt", "expiresAt", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Checks run in declaration order, so an object missing both sessionId and expiresAt reports
    // only sessionId.
    if (userId == null) {
      throw Util.missingProperty("userId", "userId", reader)
    } else if (authSessionId == null) {
      throw Util.missingProperty("authSessionId", "authSessionId", reader)
    } else if (sessionId == null) {
      throw Util.missingProperty("sessionId", "sessionId", reader)
    } else if (userToken == null) {
      throw Util.missingProperty("userToken", "userToken", reader)
    } else if (expiresAt == null) {
      throw Util.missingProperty("expiresAt", "expiresAt", reader)
    } else {
      return CreateUserSessionResponseBody(
          userId = userId,
          authSessionId = authSessionId,
          sessionId = sessionId,
          userToken = userToken,
          expiresAt = expiresAt
      )
    }
  }

  /**
   * A null body is refused rather than written as JSON null, so nullability has to come from a
   * nullSafe wrapper around this adapter.
   */
  override fun toJson(writer: JsonWriter, value_: CreateUserSessionResponseBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("userId")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("authSessionId")
    stringAdapter.toJson(writer, value_.authSessionId)
    writer.name("sessionId")
    stringAdapter.toJson(writer, value_.sessionId)
    writer.name("userToken")
    stringAdapter.toJson(writer, value_.userToken)
    writer.name("expiresAt")
    stringAdapter.toJson(writer, value_.expiresAt)
    writer.endObject()
  }
}
