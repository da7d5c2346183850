/*
 * CORRIDORS bid floor: a list of floors per segment, walked one step per retry.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class CorridorsBidFloorConfig(
    val segment: String = "default",
    val corridors: Map<String, List<Double>> = emptyMap(),
    val optimizeStartIndex: Boolean = false,
)
