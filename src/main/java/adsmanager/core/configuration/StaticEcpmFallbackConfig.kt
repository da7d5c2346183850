/*
 * A fixed base eCPM per region, used when no eCPM has been seen.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class StaticEcpmFallbackConfig(
    val enabled: Boolean = false,
    val defaultEcpm: Double = 0.0,
    val byRegion: Map<String, Double> = emptyMap(),
)
