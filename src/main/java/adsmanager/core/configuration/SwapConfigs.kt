/*
 * Ad-type swap settings of a full-screen placement, the threshold kinds that decide a swap, and
 * the weight clamp every strategy applies to its score.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class SwapThresholdType { PERCENTAGE, FIXED, PERCENTAGE_AND_FIXED }

@Serializable
data class AdSwapConfig(
    val enabled: Boolean,
    val thresholdType: SwapThresholdType = SwapThresholdType.PERCENTAGE,
    val fixedThresholdValue: Double = 0.0,
    val percentageThresholdValue: Double = 0.0,
    val blockedAdNetworkNames: List<String> = emptyList(),
    val weight: Double = 1.0,
)

/** A weight that is negative, NaN or infinite counts as 1.0. */
fun sanitizeStrategyWeight(weight: Double): Double = if (weight.isFinite() && weight >= 0.0) weight else 1.0
