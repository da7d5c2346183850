/*
 * Groups ad SDK settings in one kotlinx.serialization data class, so a whole configuration decodes
 * or encodes in a single step.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Only sdkKey lacks a default, so decoding fails without it, while any other absent field takes
 * the default shown; the three ad unit lists are var and can be replaced after construction.
 */
@Serializable
data class MaxConfig(
    var sdkKey: String,

    var interstitialAdUnits: List<AdUnitConfig> = listOf(),
    var rewardedAdUnits: List<AdUnitConfig> = listOf(),
    var bannerAdUnits: List<AdUnitConfig> = listOf(),

    val verboseLogging: Boolean = false,
    val testDeviceAdvertisingIds: List<String> = listOf(),
    val filteredAdNetworks: List<String> = listOf(),
    val packageNameOverride: String? = null,
    val bannerViewabilityTrackingEnabled: Boolean = true,
    val bannerSmoothingEnabled: Boolean? = null,
    val bannerSmoothingDurationMs: Int = 500,
    val muted: Boolean = false,
    val failAdDisplayIfDontKeepActivities: Boolean = false,
    val selectiveInitialization: Boolean = false,
    val observeExpiredAdReload: Boolean = true,
    val handleExpiredAdReload: Boolean = true,
    val useMaxShowState: Boolean = true,
    val bannerDisableAutoRetries: Boolean = false,
    val bannerRefreshSeconds: Int? = null,
    val bannerRecoverPausedRefresh: Boolean = true,
    val dropRevenueWithoutNetworkName: Boolean = false,
    val bannerOversizedBitmapGuardEnabled: Boolean = DEFAULT_BANNER_OVERSIZED_BITMAP_GUARD_ENABLED
) {
    /**
     * The const below is inlined at compile time wherever it is read, including the constructor
     * default above.
     */
    companion object {
        /**
         * Default for [bannerOversizedBitmapGuardEnabled]; the guard is off unless enabled explicitly.
         */
        const val DEFAULT_BANNER_OVERSIZED_BITMAP_GUARD_ENABLED = false
    }
}
