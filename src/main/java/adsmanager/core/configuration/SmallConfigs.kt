/*
 * The smaller sections of WildAdsConfig. Every field has a default, so a partial payload decodes.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * mode is a plain String rather than an enum, so the decoder accepts any value sent.
 */
@Serializable
data class CacheEventsConfig(
    val mode: String = "legacy",
    val flushEvery: Int = 10,
)

@Serializable
data class MemoryConfig(
    val enabled: Boolean = false,
    val minimumTotalMemoryToInitSdk: Int = 0,
)

/**
 * The whole section is off by default even though its per-part switches default on. Both sampling
 * rates default to 1.0. firebaseBreadcrumbEvents is nullable, so null and an empty list decode as
 * different values.
 */
@Serializable
data class TelemetryConfig(
    val enabled: Boolean = false,
    val initEventsEnabled: Boolean = true,
    val eventsEnabled: Boolean = true,
    val eventSamplingRate: Double = 1.0,
    val detailEnabled: Boolean = true,
    val detailSamplingRate: Double = 1.0,
    val flushIntervalMs: Long = 60_000L,
    val maxSeriesPerSession: Int = 200,
    val spoolEnabled: Boolean = true,
    val spoolMaxAgeHours: Int = 24,
    val collectorUrl: String = "",
    val firebaseBreadcrumbsEnabled: Boolean = false,
    val firebaseBreadcrumbEvents: List<String>? = null,
)

@Serializable
data class InitConfig(
    val maxRetries: Int = 3,
    val retryDelayMs: Long = 1_000L,
)

/**
 * Off by default; minIntervalSeconds defaults to 3,600, which is one hour.
 */
@Serializable
data class ConfigRefreshConfig(
    val enabled: Boolean = false,
    val minIntervalSeconds: Long = 3_600L,
)

/**
 * adNetworkMultipliers is keyed by ad network name, and EcpmMultiplierCalculator uses 1.0 for any
 * name missing from it.
 */
@Serializable
data class EcpmMultiplierConfig(
    val enabled: Boolean = false,
    val creativeMultiplier: Double = 1.0,
    val adNetworkMultipliers: Map<String, Double> = emptyMap(),
)

@Serializable
data class ApsConfig(
    val enabled: Boolean = false,
    val appId: String = "",
)

@Serializable
data class ImpressionTriggerConfig(
    val useRevenueCallback: Boolean = false,
)

@Serializable
data class LevelPlayConfig(
    val appKey: String = "",
    val enabledDebugAdNetworks: Boolean = false,
    val interstitialAdUnitsConfigs: List<AdUnitConfig> = emptyList(),
    val rewardedAdUnitsConfigs: List<AdUnitConfig> = emptyList(),
    val bannerAdUnitsConfigs: List<AdUnitConfig> = emptyList(),
)

/**
 * For example, 0.05 stays 0.05, while 0.0, -1.0, NaN and +Infinity all become 0.0.
 */
@Serializable
data class HighValueAdConfig(
    val minRevenueUsd: Double = 0.05,
) {
    /** A negative or non-finite minimum counts as 0. */
    val effectiveMinRevenueUsd: Double get() = minRevenueUsd.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
}

@Serializable
data class StoreReviewGuardConfig(
    val enabled: Boolean = false,
)
