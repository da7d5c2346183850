/*
 * Holds serializable ad cost settings with defaults for banner buffering, timing bounds and
 * per-format durations, and derives a range-checked banner displacement threshold from the raw
 * value.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class CostAdjustedConfig(
    val bannerDisplacementPercentageThreshold: Double = 0.0,
    val bannerBufferSize: Int = 5,
    val bannerBufferEntryTtlSeconds: Double = 120.0,
    val bannerDurationCeilSeconds: Double = 10.0 * 60.0,
    val bannerDurationFloorSeconds: Double = 5.0,
    val bannerLoadGraceSeconds: Double = 5.0,
    val defaultInterstitialDurationSeconds: Double = 22.0,
    val defaultRewardedDurationSeconds: Double = 40.0,
    val durationTable: Map<String, Map<String, Double>> = emptyMap(),
    val durationTableVersion: String = "",
    val bannerAdjustedConfig: BannerAdjustedConfig = BannerAdjustedConfig(),
    val durationAdjustedConfig: DurationAdjustedConfig = DurationAdjustedConfig(),
) {
    /**
     * Keeps the raw threshold only when it lies inside 0.0..2.0 inclusive, and uses 0.0 otherwise;
     * for example, 1.5 stays 1.5, while 2.5 or -0.1 become 0.0.
     */
    val resolvedBannerDisplacementPercentageThreshold: Double
        get() = bannerDisplacementPercentageThreshold.takeIf { it in 0.0..2.0 } ?: 0.0
    /**
     * True when the resolved threshold differs from the raw value, which happens when an
     * out-of-range value was replaced.
     */
    val bannerDisplacementPercentageThresholdClamped: Boolean
        get() = resolvedBannerDisplacementPercentageThreshold != bannerDisplacementPercentageThreshold
}
