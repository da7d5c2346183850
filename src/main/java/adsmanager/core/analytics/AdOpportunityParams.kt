/*
 * Gathers what is known about one ad opportunity for a placement: timings, the chosen strategy and
 * its revenue, swap and back-to-back decisions, store-review guard flags, cached candidates and
 * shown ads. Callers fill it through the insert methods and public vars as the decision goes on.
 * recordAdImpression reads the global ImpressionSessionTracker before updating it, and
 * awaitNextAdImpression resets the per-ad flag between ads of one opportunity. analyticsParams
 * flattens the state into string keys, adding entries only for non-null sources. getAdsViewParams
 * and getAdOpportunityData build typed views of one ad or of the whole opportunity.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdSwapConfig
import adsmanager.core.configuration.BackToBackConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.PreferRewardedOverBackToBackConfig
import adsmanager.core.configuration.sanitizeStrategyWeight
import adsmanager.core.mediation.CreativeBlockCause
import adsmanager.core.mediation.ImpressionSessionTracker
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController
import adsmanager.core.mediation.forceclose.ForceCloseSummary
import adsmanager.core.mediation.strategies.AdStrategy
import adsmanager.core.mediation.strategies.AdStrategyState
import adsmanager.core.mediation.strategies.CostAdjustedState
import adsmanager.core.mediation.strategies.SelectionSnapshot
import adsmanager.core.mediation.strategies.StoreReviewGuard

import java.util.UUID

/**
 * As a data class, equals, hashCode, copy and toString use only these four constructor values, so
 * two instances with the same ids compare equal whatever their mutable body state.
 */
data class AdOpportunityParams(
    val placementId: String,
    val placementAdType: AdType,
    val opportunityId: UUID,
    val mediationId: MediationId,
) {
    /**
     * Set when the object is built; millisecondsSinceOpportunityStart measures from here.
     */
    var opportunityStartTimestamp: Long = System.currentTimeMillis()
    /**
     * Stays null until the first recordAdImpression, and millisecondsSinceViewStart returns 0
     * while it is null.
     */
    var viewStartTimestamp: Long? = null
    /**
     * Starts as the placement's type but is replaced by each recorded ad's reportedAdType, so
     * after an impression it can differ from placementAdType.
     */
    var adType: AdType = placementAdType
    var revenue: Double = 0.0
    /**
     * True only between recordAdImpression and awaitNextAdImpression; analyticsParams uses it to
     * decide whether impression events carry the concurrent elapsed-time key.
     */
    var impressionRecordedForCurrentAd: Boolean = false
        private set
    var adViewTimestamp: Long = System.currentTimeMillis()
    /**
     * This and the next three fields are copied from ImpressionSessionTracker before this ad is
     * recorded there, so they describe the previous impression, which may belong to another
     * opportunity.
     */
    var lastImpressionTimestamp: Long? = null
    var lastImpressionAdType: AdType? = null
    var lastImpressionSelectedStrategy: AdStrategy? = null
    var inAppMillisecondsSinceLastImpression: Long? = null
    var sessionViewStats: SessionViewStats? = null
    var selectedStrategy: AdStrategy = AdStrategy.DEFAULT
    var placementStrategyState: AdStrategyState? = null
    var placementStrategyRevenue: Double? = null
    var swapState: AdStrategyState? = null
    var swapRevenue: Double? = null
    var adSwapConfig: AdSwapConfig? = null
    var swapBlockedNetwork: String? = null
    var swapBlockedTerm: String? = null
    var backToBackState: AdStrategyState? = null
    var backToBackRevenue: Double? = null
    var backToBackConfig: BackToBackConfig? = null
    var backToBackBlockedNetwork: String? = null
    var backToBackBlockedTerm: String? = null
    var preferRewardedOverBackToBackConfig: PreferRewardedOverBackToBackConfig? = null
    /**
     * Order is swap rewarded-to-interstitial, swap interstitial-to-rewarded, back-to-back;
     * analyticsParams destructures it in the same order.
     */
    private var storeReviewGuardHolds: Triple<Boolean, Boolean, Boolean>? = null
    var bannerAdjustedState: CostAdjustedState? = null
    var durationAdjustedState: CostAdjustedState? = null
    internal var selectionSnapshot: SelectionSnapshot? = null
    var bannerAdjusted: BannerAdjustedReport? = null
    var durationAdjusted: DurationAdjustedReport? = null
    var decisionSummary: DecisionSummary? = null
    var forceClose: ForceCloseSummary? = null
    var creativeClose: CreativeBlockCause? = null
    var customParams: Map<String, String> = emptyMap()

    /**
     * Measures from the previous impression, not this one: with a previous impression at 10_000
     * and the clock at 13_500 it returns 3_500, and it returns 0 when there was none.
     */
    fun millisecondsSinceLastImpression(): Long {
        val stamp = lastImpressionTimestamp ?: return 0
        return System.currentTimeMillis() - stamp
    }

    fun millisecondsSinceViewStart(): Long {
        val stamp = viewStartTimestamp ?: return 0
        return System.currentTimeMillis() - stamp
    }

    fun millisecondsSinceOpportunityStart(): Long {
        return System.currentTimeMillis() - opportunityStartTimestamp
    }

    /**
     * The order matters: the tracker's last-impression values are read first, and recordImpression
     * runs last. Reversed, the last* fields would describe this ad itself.
     */
    fun recordAdImpression(adInfo: WildAdInfo) {
        lastImpressionTimestamp = ImpressionSessionTracker.lastImpressionTimestamp
        lastImpressionAdType = ImpressionSessionTracker.lastImpressionAdType
        lastImpressionSelectedStrategy = ImpressionSessionTracker.lastImpressionStrategy
        inAppMillisecondsSinceLastImpression = ImpressionSessionTracker.inAppMillisecondsSinceLastImpression()
        val timestamp = System.currentTimeMillis()
        viewStartTimestamp = timestamp
        impressionRecordedForCurrentAd = true
        // Never cleared here, so it collects every ad shown during the opportunity, in display
        // order.
        displayedAdInfos.add(adInfo)
        adType = adInfo.reportedAdType
        ImpressionSessionTracker.countSessionView(adType)
        // Captured after countSessionView so the stats include this view.
        sessionViewStats = SessionViewStats.capture(adType)
        ImpressionSessionTracker.recordImpression(timestamp, adType, selectedStrategy)
    }

    /**
     * Call between ads of one opportunity; until the next recordAdImpression, impression events
     * leave out milliseconds_since_last_impression_concurrent.
     */
    fun awaitNextAdImpression() {
        impressionRecordedForCurrentAd = false
    }

    fun getAdsViewParams(adInfo: WildAdInfo? = null): AdsViewParams {
        // Without a shown ad, report a placeholder built from the placement itself
        val info = adInfo ?: WildAdInfo(mediationId = mediationId, adType = placementAdType)

        return AdsViewParams(
            placementName = placementId,
            placementAdType = placementAdType,
            adNetworkName = info.adNetworkName,
            adUnitId = info.adUnitId,
            revenue = info.revenue,
            mediationId = mediationId.toString(),
            opportunityId = opportunityId.toString(),
            reportedAdType = info.reportedAdType,
            creativeId = info.creativeId,
            ecpmBase = info.ecpmBase?.toString(),
            bidFloor = info.bidFloor?.toString(),
            bidCeiling = info.bidCeiling?.toString(),
            bidFloorHistory = info.bidFloorHistory,
            customParams = customParams,
            cacheAttemptId = info.cacheAttemptId,
        )
    }

    var readyInterstitialAdInfos: List<WildAdInfo> = listOf()
    var displayedAdInfos: MutableList<WildAdInfo> = mutableListOf()

    internal fun insertReadyAdsInfo(
        interstitialAdController: WildFullScreenAdCacheController,
        rewardedAdController: WildFullScreenAdCacheController
    ) {
        // A candidate with no adInfo becomes an empty WildAdInfo, so the list keeps the same size
        // and order as orderedCandidatesAds.
        readyInterstitialAdInfos = interstitialAdController.orderedCandidatesAds.map {
            it.adInfo ?: WildAdInfo()
        }

        readyRewardedAdInfos = rewardedAdController.orderedCandidatesAds.map {
            it.adInfo ?: WildAdInfo()
        }

        // These summed lists feed putAdUnitParams, which reports one set of keys per entry.
        interstitialAds = interstitialAdController.summedAds()
        rewardedAds = rewardedAdController.summedAds()
    }

    /**
     * Caller-set counters reported as last_ad_impression_count and total_ad_impression_count;
     * showMaxWaitMs is reported as show_wait_max_ms.
     */
    var currentAdPosition = 0
    var totalAdsToBeShown = 0
    var showMaxWaitMs = 0L
    var interstitialAds: List<AnalyticsSummedAd> = listOf()
    var readyRewardedAdInfos: List<WildAdInfo> = listOf()
    var rewardedAds: List<AnalyticsSummedAd> = listOf()

    /**
     * Evaluates the guard once at call time, so later changes to the guard do not show in
     * analytics unless this is called again.
     */
    internal fun insertStoreReviewGuardInfo(guard: StoreReviewGuard) {
        storeReviewGuardHolds = Triple(
            guard.blocksSwapFromRvToInt(),
            guard.blocksSwapFromIntToRv(),
            guard.blocksBackToBackAds(),
        )
    }

    /**
     * The revenue stored here is what analyticsParams reports as revenue and getAdOpportunityData
     * returns.
     */
    fun insertSelectedStrategyInfo(bestStrategy: AdStrategy, revenue: Double) {
        selectedStrategy = bestStrategy
        this.revenue = revenue
    }

    fun insertPlacementStrategyInfo(state: AdStrategyState?, revenue: Double?) {
        placementStrategyState = state
        placementStrategyRevenue = revenue
    }

    /**
     * blockedNetwork and blockedTerm default to null, so a call without them clears values left by
     * an earlier call.
     */
    fun insertSwapInfo(
        state: AdStrategyState?,
        revenue: Double?,
        config: AdSwapConfig?,
        blockedNetwork: String? = null,
        blockedTerm: String? = null,
    ) {
        swapState = state
        swapRevenue = revenue
        adSwapConfig = config
        swapBlockedNetwork = blockedNetwork
        swapBlockedTerm = blockedTerm
    }

    fun insertBackToBackInfo(
        state: AdStrategyState?,
        revenue: Double?,
        config: BackToBackConfig?,
        blockedNetwork: String? = null,
        blockedTerm: String? = null,
    ) {
        backToBackState = state
        backToBackRevenue = revenue
        backToBackConfig = config
        backToBackBlockedNetwork = blockedNetwork
        backToBackBlockedTerm = blockedTerm
    }

    /**
     * Entries are written in a fixed order, and later writes win on duplicate keys. The fixed keys
     * near the end, such as selected_strategy and revenue, therefore override any same-named keys
     * from the nested reports.
     */
    fun analyticsParams(forImpressionEvent: Boolean = false): Map<String, String> {
        val map = mutableMapOf<String, String>()

        placementStrategyState?.let {
            map["placement_strategy_state"] = it.toString()
        }
        placementStrategyRevenue?.let {
            map["placement_strategy_revenue"] = it.toString()
        }
        swapState?.let {
            map["swap_state"] = it.toString()
        }
        swapRevenue?.let {
            map["swap_revenue"] = it.toString()
        }
        // thresholdType may be null, so the mode key can be missing while the threshold and weight
        // keys are still written for the same config.
        adSwapConfig?.let {
            it.thresholdType?.let { map["swap_config_mode"] = it.toString() }
        }
        adSwapConfig?.let {
            map["swap_config_fixed_threshold"] = it.fixedThresholdValue.toString()
        }
        adSwapConfig?.let {
            map["swap_config_percentage_threshold"] = it.percentageThresholdValue.toString()
        }
        adSwapConfig?.let {
            map["swap_config_weight"] = sanitizeStrategyWeight(it.weight).toString()
        }
        swapBlockedNetwork?.let { map["swap_blocked_network"] = it }
        swapBlockedTerm?.let { map["swap_blocked_term"] = it }
        backToBackState?.let {
            map["back_to_back_state"] = it.toString()
        }
        backToBackRevenue?.let {
            map["back_to_back_revenue"] = it.toString()
        }
        backToBackConfig?.let {
            it.thresholdType?.let { map["back_to_back_config_mode"] = it.toString() }
        }
        backToBackConfig?.let {
            map["back_to_back_config_fixed_threshold"] = it.fixedThresholdValue.toString()
        }
        backToBackConfig?.let {
            map["back_to_back_config_percentage_threshold"] =
                it.percentageThresholdValue.toString()
        }
        backToBackConfig?.let {
            map["back_to_back_config_weight"] = sanitizeStrategyWeight(it.weight).toString()
        }
        backToBackBlockedNetwork?.let { map["back_to_back_blocked_network"] = it }
        backToBackBlockedTerm?.let { map["back_to_back_blocked_term"] = it }
        // A disabled config adds no keys at all, the same as a null one.
        preferRewardedOverBackToBackConfig?.takeIf { it.enabled }?.let {
            map["rv_priority_over_b2b_config_mode"] = it.thresholdType.toString()
            map["rv_priority_over_b2b_fixed_threshold"] = it.fixedThresholdValue.toString()
            map["rv_priority_over_b2b_percentage_threshold"] = it.percentageThresholdValue.toString()
        }
        storeReviewGuardHolds?.let { (swapRvToInt, swapIntToRv, backToBack) ->
            map["store_review_guard_swap_rv_to_int_enabled"] = swapRvToInt.toString()
            map["store_review_guard_swap_int_to_rv_enabled"] = swapIntToRv.toString()
            map["store_review_guard_back_to_back_enabled"] = backToBack.toString()
        }
        bannerAdjustedState?.let { map["banner_adjusted_state"] = it.name }
        durationAdjustedState?.let { map["duration_adjusted_state"] = it.name }
        // Each nested report contributes its own keys through putAll.
        selectionSnapshot?.let { map.putAll(it.analyticsParams()) }
        bannerAdjusted?.let { map.putAll(it.analyticsParams()) }
        durationAdjusted?.let { map.putAll(it.analyticsParams()) }
        decisionSummary?.let { map.putAll(it.analyticsParams()) }
        inAppMillisecondsSinceLastImpression?.let {
            map["milliseconds_since_last_impression_in_app"] = it.toString()
        }
        lastImpressionAdType?.let { map["last_impression_ad_type"] = it.toString() }
        lastImpressionSelectedStrategy?.let {
            map["last_impression_selected_strategy"] = it.toString()
        }

        putAdUnitParams(map, "interstitial", interstitialAds)
        putAdUnitParams(map, "rewarded", rewardedAds)

        map["selected_strategy"] = selectedStrategy.toString()
        map["revenue"] = revenue.toString()
        map["milliseconds_since_opportunity_start"] = millisecondsSinceOpportunityStart().toString()
        map["show_wait_max_ms"] = showMaxWaitMs.toString()
        // Non-impression events always get this key, with 0 if there was no previous impression.
        // An impression event gets it only after recordAdImpression and before
        // awaitNextAdImpression.
        if (!forImpressionEvent || impressionRecordedForCurrentAd) {
            map["milliseconds_since_last_impression_concurrent"] =
                millisecondsSinceLastImpression().toString()
        }
        map["total_ad_impression_count"] = totalAdsToBeShown.toString()
        map["last_ad_impression_count"] = currentAdPosition.toString()

        return map
    }

    private fun putAdUnitParams(
        map: MutableMap<String, String>,
        prefix: String,
        ads: List<AnalyticsSummedAd>,
    ) {
        // Indexes are written one-based. The first interstitial entry yields
        // interstitial_1_revenue, interstitial_1_ad_network and so on.
        ads.forEachIndexed { i, info ->
            map[mountAdUnitAnalyticsKey(prefix, i, "revenue")] = info.revenue
            map[mountAdUnitAnalyticsKey(prefix, i, "ad_network")] = info.adNetworkName
            map[mountAdUnitAnalyticsKey(prefix, i, "is_cached")] = info.isReady
            map[mountAdUnitAnalyticsKey(prefix, i, "ad_unit_id")] = info.adUnitId
            map[mountAdUnitAnalyticsKey(prefix, i, "ecpm_multiplier")] = info.ecpmMultiplier
        }
    }

    /**
     * For example, mountAdUnitAnalyticsKey("rewarded", 2, "ad_network") returns
     * rewarded_3_ad_network.
     */
    fun mountAdUnitAnalyticsKey(adType: String, index: Int, value: String): String {
        return "${adType}_${index + 1}_$value"
    }

    /**
     * Returns the ready and displayed ad lists gathered by insertReadyAdsInfo and
     * recordAdImpression, with the opportunity id as a string.
     */
    val adOpportunityData: AdOpportunityData get() {
        return AdOpportunityData(
            mediationId = mediationId,
            revenue = revenue,
            placementId = placementId,
            placementAdType = placementAdType,
            opportunityId = opportunityId.toString(),
            selectedStrategy = selectedStrategy,
            readyInterstitialAdInfos = readyInterstitialAdInfos,
            readyRewardedAdInfos = readyRewardedAdInfos,
            displayedAdInfos = displayedAdInfos
        )
    }
}
