/*
 * Settings of the duration-adjusted strategy: how fast an ad's value decays with its duration.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class DurationDecayShape { EXPONENTIAL, HYPERBOLIC }

@Serializable
data class DurationAdjustedConfig(
    val enabled: Boolean = false,
    val exponentialHalfLifeSeconds: Double = 44.0,
    val decayShape: DurationDecayShape = DurationDecayShape.EXPONENTIAL,
    val hyperbolicHalfLifeSeconds: Double = 23.0,
    val backToBackExtraAdTimePenaltySeconds: Double = 0.0,
    val maxChainLength: Int = 2,
)
