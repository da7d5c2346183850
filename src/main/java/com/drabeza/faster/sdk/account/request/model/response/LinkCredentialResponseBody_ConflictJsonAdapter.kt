/*
 * Converts between JSON and LinkCredentialResponseBody.Conflict, which needs a non-null
 * conflictedUsers list and a non-null mergeToken. fromJson reads keys by index against a fixed
 * option list, fails at once on an explicit null and skips unknown keys. After the object closes,
 * it fails on whichever required key is missing. Each list element is decoded by the adapter Moshi
 * resolves for ConflictedUser, and toJson writes both keys in a fixed order.
 */
package com.drabeza.faster.sdk.account.request.model.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class LinkCredentialResponseBody_ConflictJsonAdapter(moshi: Moshi) :
  JsonAdapter<LinkCredentialResponseBody.Conflict>() {
  private val options: JsonReader.Options = JsonReader.Options.of("conflictedUsers", "mergeToken")

  /**
   * Built from a parameterized List type so the element type is known at runtime. An empty JSON
   * array is accepted as an empty list and passes the null check.
   */
  private val listOfConflictedUserAdapter:
      JsonAdapter<List<LinkCredentialResponseBody.ConflictedUser>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      LinkCredentialResponseBody.ConflictedUser::class.java), emptySet(), "conflictedUsers")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "mergeToken")

  override fun toString(): String = buildString(57) {
      append("GeneratedJsonAdapter(").append("LinkCredentialResponseBody.Conflict").append(')') }

  override fun fromJson(reader: JsonReader): LinkCredentialResponseBody.Conflict {
    reader.beginObject()
    var conflictedUsers: List<LinkCredentialResponseBody.ConflictedUser>? = null
    var mergeToken: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          conflictedUsers = listOfConflictedUserAdapter.fromJson(reader)
          if (conflictedUsers == null) {
            throw Util.unexpectedNull("conflictedUsers", "conflictedUsers", reader)
          }
        }
        1 -> {
          mergeToken = stringAdapter.fromJson(reader)
          if (mergeToken == null) {
            throw Util.unexpectedNull("mergeToken", "mergeToken", reader)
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
    // conflictedUsers is checked first, so an empty object {} reports conflictedUsers, not
    // mergeToken.
    if (conflictedUsers == null) {
      throw Util.missingProperty("conflictedUsers", "conflictedUsers", reader)
    } else if (mergeToken == null) {
      throw Util.missingProperty("mergeToken", "mergeToken", reader)
    } else {
      return LinkCredentialResponseBody.Conflict(
          conflictedUsers = conflictedUsers,
          mergeToken = mergeToken
      )
    }
  }

  /**
   * Null input throws instead of writing JSON null, matching the non-null fields that fromJson
   * requires.
   */
  override fun toJson(writer: JsonWriter, value_: LinkCredentialResponseBody.Conflict?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("conflictedUsers")
    listOfConflictedUserAdapter.toJson(writer, value_.conflictedUsers)
    writer.name("mergeToken")
    stringAdapter.toJson(writer, value_.mergeToken)
    writer.endObject()
  }
}
