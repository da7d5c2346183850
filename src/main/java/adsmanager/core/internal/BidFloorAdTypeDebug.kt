/*
 * Holds one ad type's bid-floor debug state as an immutable data class: configuration flags,
 * impression and cached eCPM statistics, stored values, the resolved base eCPM and optional
 * decision records.
 */
package adsmanager.core.internal

/**
 * The last four fields default to null, so callers may omit them when there is no value.
 */
data class BidFloorAdTypeDebug(
    val enabled: Boolean,
    val overridden: Boolean,
    val baseEcpmCalculation: String,
    val algorithm: String,
    val previousSessionFallback: String,
    val previousSessionMultiplier: Double,
    val firstAttemptGain: Double?,
    val staticFallbackEnabled: Boolean,
    val lastImpressionEcpm: Double,
    val impressionCount: Int,
    val meanImpressionEcpm: Double,
    val lastCachedEcpm: Double,
    val cachedCount: Int,
    val meanCachedEcpm: Double,
    val storedShownEcpm: Double,
    val storedCachedEcpm: Double,
    val resolvedBaseEcpm: Double,
    val adIdMultiplier: Double? = null,
    val staticTableEcpm: Double? = null,
    val firstDecision: BidFloorDecisionDebug? = null,
    val lastDecision: BidFloorDecisionDebug? = null
)
