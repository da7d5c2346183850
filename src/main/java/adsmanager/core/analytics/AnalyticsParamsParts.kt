/*
 * Small holders whose analytics params ride on cache and view events: the bid floor and ceiling
 * configs a request went out with, the score multipliers of a shown ad, the session's view counts,
 * one cached ad as summed into an opportunity, and the banner-adjusted strategy's report.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdType
import adsmanager.core.configuration.BaseEcpmCalculation
import adsmanager.core.configuration.BidCeilingConfig
import adsmanager.core.configuration.BidFloorConfig
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.ImpressionSessionTracker

/** The floor config a request used; [hasAdId] is null when the advertising id is unknown. */
data class BidFloorParams(
    val bidFloorConfig: BidFloorConfig,
    val baseEcpmCalculation: BaseEcpmCalculation,
    val hasAdId: Boolean?,
) {
    /**
     * The algorithm and base eCPM calculation always go in, each by its enum name. The three
     * user-floor keys go in only when ecpmUserFloorConfig is enabled, so a disabled user floor
     * leaves no trace of its list size, percentile or minimum show percentage.
     */
    fun analyticsParams(): Map<String, String> = buildMap {
        put("bid_floor_algorithm", bidFloorConfig.algorithm.name)
        put("bid_floor_base_ecpm_calculation", baseEcpmCalculation.name)
        bidFloorConfig.ecpmUserFloorConfig.takeIf { it.enabled }?.let {
            put("bid_floor_ecpm_user_floor_list_size", it.listSize.toString())
            put("bid_floor_ecpm_user_floor_percentile", it.percentile.toString())
            put("bid_floor_ecpm_user_floor_min_show_percentage", it.minShowPercentage.toString())
        }
    }
}

/**
 * Carries the ceiling config a request went out with.
 */
data class BidCeilingParams(val bidCeilingConfig: BidCeilingConfig) {
    /**
     * bid_ceiling_enabled and bid_ceiling_algorithm are put even when the ceiling is disabled. The
     * fixed value and the multiplier each add a key only when set, and the base eCPM is sent by
     * its enum name.
     */
    fun analyticsParams(): Map<String, String> = buildMap {
        put("bid_ceiling_enabled", bidCeilingConfig.enabled.toString())
        put("bid_ceiling_algorithm", bidCeilingConfig.algorithm.name)
        bidCeilingConfig.fixedValue?.let { put("bid_ceiling_fixed_value", it.toString()) }
        bidCeilingConfig.multiplier?.let { put("bid_ceiling_multiplier", it.toString()) }
        put("bid_ceiling_base_ecpm", bidCeilingConfig.baseEcpm.name)
    }
}

/**
 * Each multiplier is sent as Double.toString, so 1.0 becomes "1.0".
 */
data class AdScoreMultipliers(val creative: Double, val adNet: Double, val ecpm: Double) {
    fun analyticsParams(): Map<String, String> = mapOf(
        "creative_multiplier" to creative.toString(),
        "adnet_multiplier" to adNet.toString(),
        "ecpm_multiplier" to ecpm.toString(),
    )
}

/** The session's view counts as they stood when an impression of one ad type was counted. */
data class SessionViewStats(val dictionary: Map<String, String>) {
    companion object {
        /**
         * Reads the tracker at the moment of the call, so the map is a snapshot that later
         * impressions do not change. session_video_views is the sum of the interstitial and
         * rewarded counts: 3 interstitial and 2 rewarded give "5". The banner count is read and
         * added only when adType is BANNER.
         */
        fun capture(adType: AdType): SessionViewStats {
            val interstitial = ImpressionSessionTracker.sessionViews(AdType.INTERSTITIAL)
            val rewarded = ImpressionSessionTracker.sessionViews(AdType.REWARDED)
            return SessionViewStats(
                buildMap {
                    put("session_interstitial_views", interstitial.toString())
                    put("session_rewarded_views", rewarded.toString())
                    put("session_video_views", (interstitial + rewarded).toString())
                    if (adType == AdType.BANNER) {
                        put("session_banner_views", ImpressionSessionTracker.sessionViews(AdType.BANNER).toString())
                    }
                },
            )
        }
    }
}

/** One cached ad of an opportunity, its values already as the strings analytics sends. */
class AnalyticsSummedAd(ad: IWildFullScreenAd, ecpmMultiplier: Double) {
    /**
     * Every value is converted once, when the object is built, so later changes to the ad's
     * revenue or readiness are not seen here.
     */
    val revenue: String = ad.revenue.toString()
    /**
     * An ad with no adInfo, or no network name, gives an empty string rather than null.
     */
    val adNetworkName: String = ad.adInfo?.adNetworkName.orEmpty()
    val isReady: String = ad.isReady.toString()
    val adUnitId: String = ad.adUnitConfig.adUnitId
    val ecpmMultiplier: String = ecpmMultiplier.toString()
}

/** A decision summary contributes its own params to the opportunity's. */
interface DecisionSummary {
    /**
     * Returns the params this summary adds to the opportunity's.
     */
    fun analyticsParams(): Map<String, String>
}

data class BannerAdjustedReport(
    val enabled: Boolean,
    val applied: Boolean,
    val rewardedPlacement: Boolean,
    val bannerTracked: Boolean,
    val decision: String,
    val reason: String?,
    val present: List<String>,
    val interstitialIndex: Int?,
    val rewardedIndex: Int?,
    val reorderFlipped: Boolean?,
    val b2bReorderFlipped: Boolean?,
    val swapGate: Boolean?,
    val b2bGate: Boolean?,
    val swapMultiplier: Double,
    val b2bMultiplier: Double,
    val slots: List<BannerAdjustedSlot>,
) {
    /**
     * LinkedHashMap keeps the keys in the order they are put. Null optionals add no key, but both
     * multipliers are always sent.
     */
    fun analyticsParams(): Map<String, String> = LinkedHashMap<String, String>().apply {
        put("banner_adjusted_enabled", enabled.toString())
        put("banner_adjusted_applied", applied.toString())
        put("banner_adjusted_decision", decision)
        reason?.let { put("banner_adjusted_reason", it) }
        interstitialIndex?.let { put("banner_adjusted_champion_interstitial", it.toString()) }
        rewardedIndex?.let { put("banner_adjusted_champion_rewarded_video", it.toString()) }
        swapGate?.let { put("banner_adjusted_swap_gate_result", it.toString()) }
        b2bGate?.let { put("banner_adjusted_b2b_gate_result", it.toString()) }
        reorderFlipped?.let { put("banner_adjusted_reorder_interstitial", it.toString()) }
        b2bReorderFlipped?.let { put("banner_adjusted_reorder_rewarded_video", it.toString()) }
        put("banner_adjusted_config_swap_multiplier", swapMultiplier.toString())
        put("banner_adjusted_config_back_to_back_multiplier", b2bMultiplier.toString())
        // Only present slots are reported, and each slot's keys take a one-based index: a slot of
        // index 0 is named with its type's string value followed by "_1". A later slot with the
        // same type and index overwrites the earlier one's keys.
        slots.filter { it.present }.forEach { slot ->
            val name = "${slot.adType.stringValue}_${slot.index + 1}"
            slot.value?.let { put("${name}_banner_adjusted_value", it.toString()) }
            slot.clearsFloor?.let { put("${name}_banner_adjusted_clears_floor", it.toString()) }
        }
    }
}

/**
 * Of these fields, analyticsParams reads only adType, index, present, value and clearsFloor.
 */
data class BannerAdjustedSlot(
    val adType: AdType,
    val index: Int,
    val present: Boolean,
    val ad: IWildFullScreenAd?,
    val durationSeconds: Double?,
    val durationFromTable: Boolean?,
    val value: Double?,
    val clearsFloor: Boolean?,
    val barred: Boolean,
    val cacheAgeSeconds: Double?,
)
