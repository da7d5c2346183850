/*
 * Immutable event record; unless given, id is a fresh random UUID and dimensions an empty map.
 */
package com.drabeza.faster.sdk.analytics.model

import java.util.UUID

data class Event(
    val id: UUID = UUID.randomUUID(),
    val externalId: String? = null,
    val type: String,
    val revision: Int,
    val dimensions: Map<String, Any> = mapOf()
)
