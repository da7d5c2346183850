/*
 * Holds the link-credential response, which may carry a conflict made of the affected users and a
 * merge token.
 */
package com.drabeza.faster.sdk.account.request.model.response

import com.drabeza.faster.sdk.account.identity.IdentityType
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LinkCredentialResponseBody(
  val conflict: Conflict? = null,
) {
  /**
   * False when the conflict key was absent or null, since both leave the default null.
   */
  val hasConflict get() = conflict != null

  @JsonClass(generateAdapter = true)
  data class Conflict(
    val conflictedUsers: List<ConflictedUser>,
    val mergeToken: String,
  )

  @JsonClass(generateAdapter = true)
  data class ConflictedUser(
    val userId: String,
    val sessionId: String,
    val identity: String,
    val type: IdentityType,
    val authToken: String,
  )
}
