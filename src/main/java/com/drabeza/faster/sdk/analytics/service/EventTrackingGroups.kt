/*
 * Reads grouped event entries: the key pair of UUIDs, and the bare events with their wrappers
 * removed.
 */
package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.model.requests.EventTracking
import com.drabeza.faster.sdk.analytics.model.requests.EventTrackingWrapper
import java.util.UUID

internal fun Map.Entry<Pair<UUID, UUID>, List<EventTrackingWrapper>>.idPair(): Pair<UUID, UUID> = key

internal fun Map.Entry<Pair<UUID, UUID>, List<EventTrackingWrapper>>.events(): List<EventTracking> = value.map { it.event }
