/*
 * Holds serializable enable and threshold settings; every field has a default, so keys missing
 * from input decode to a disabled config.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
public data class PreferRewardedOverBackToBackConfig(
    val enabled: Boolean = false,
    val thresholdType: SwapThresholdType = SwapThresholdType.PERCENTAGE,
    val fixedThresholdValue: Double = 0.0,
    val percentageThresholdValue: Double = 0.0,
)
