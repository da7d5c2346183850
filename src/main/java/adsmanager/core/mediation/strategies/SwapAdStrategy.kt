/*
 * Decides, for one full-screen ad opportunity, whether to show the best cached ad of the other
 * full-screen type (interstitial versus rewarded) instead of the placement's own type.
 * evaluateStrategy reads the placement's swap config and calls decide, which takes ordered
 * candidates from both cache controllers. decide then filters the alternative candidates through
 * the network block lists in blockedTermFor and compares revenues with shouldSwapAd. The outcome
 * may then be vetoed by the optional guard, written onto the opportunity with insertSwapInfo,
 * logged, and returned as a StrategyDecision. adsConfig is the only mutable state, and each read
 * of it picks up whatever onConfigurationChanged last stored.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdNetworkBlockMatcher
import adsmanager.core.configuration.AdStrategyBlocks
import adsmanager.core.configuration.AdStrategySlot
import adsmanager.core.configuration.AdSwapConfig
import adsmanager.core.configuration.IFullScreenPlacementConfig
import adsmanager.core.configuration.InterstitialPlacementConfig
import adsmanager.core.configuration.NetworkMatchMode
import adsmanager.core.configuration.RewardedPlacementConfig
import adsmanager.core.configuration.SwapThresholdType
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.sanitizeStrategyWeight
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController
import adsmanager.core.utils.WildLogger

/**
 * The two cache controllers are used symmetrically: the placement's ad type decides which one is
 * primary and which one is the alternative for a given evaluation.
 */
internal class SwapAdStrategy(
    @Volatile private var adsConfig: WildAdsConfig,
    private val interstitialCacheController: WildFullScreenAdCacheController,
    private val rewardedCacheController: WildFullScreenAdCacheController,
    /**
     * Optional guard that can hold back the cross-type swap for a placement type. When it does, the
     * decision keeps its revenue but shows no ad. `null` disables this check.
     */
    private val storeReviewGuard: StoreReviewGuard? = null
) : IFullScreenAdStrategy {

    override val NAME: AdStrategy = AdStrategy.SWAP_AD

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // Only the config reference is replaced and nothing is recomputed, so the next read in
        // decide, blockedTermFor or evaluateStrategy sees the new value.
        adsConfig = newConfig
    }

    /**
     * Get all eligible ad units for swapping based on swap configuration.
     * Filters out ad units without ad info and those whose ad network is blocked for swapping.
     *
     * @param swapConfig The ad type swap configuration
     * @param adUnits The list of ad units to filter
     * @return List of eligible ad units
     */
    internal fun getEligibleAdUnitsForSwap(
        swapConfig: AdSwapConfig,
        adUnits: List<IWildFullScreenAd>
    ): List<IWildFullScreenAd> {
        // Ads whose adInfo is null are always excluded. filter keeps the input order, so first()
        // of the result is still the best-ordered eligible ad.
        return adUnits.filter {
            val info = it.adInfo
            info != null && blockedTermFor(info, swapConfig) == null
        }
    }

    /**
     * Returns the first matching term, or null when the ad is not blocked. Exact names from the
     * placement's swap config are checked first, then substring terms from the global strategy
     * block list for the SWAP slot, so an exact hit wins when both lists match.
     */
    private fun blockedTermFor(adInfo: WildAdInfo, swapConfig: AdSwapConfig): String? {
        val exactTerm = AdNetworkBlockMatcher.matchedTerm(
            adInfo, swapConfig.blockedAdNetworkNames, NetworkMatchMode.EXACT
        )
        if (exactTerm != null) return exactTerm
        return AdNetworkBlockMatcher.matchedTerm(
            adInfo,
            AdStrategyBlocks.blockedNetworkTerms(adsConfig.adNetworksBlockedFromStrategies, AdStrategySlot.SWAP),
            NetworkMatchMode.SUBSTRING
        )
    }

    /**
     * Check if we should swap ads based on swap configuration.
     *
     * @param adSwapConfig The ad swap configuration for this specific placement
     * @param placementAdRevenue Current placement's ad unit revenue
     * @param alternativeAdRevenue Alternative ad type's available ad revenue
     * @return true if we should swap to alternative ad, false otherwise
     */
    internal fun shouldSwapAd(
        adSwapConfig: AdSwapConfig,
        placementAdRevenue: Double,
        alternativeAdRevenue: Double
    ): Boolean {
        // Calculate all threshold values
        val fixedThreshold = placementAdRevenue + adSwapConfig.fixedThresholdValue
        // Both thresholds are computed whatever the type. For example, with revenue 0.010,
        // percentage 0.2 and fixed 0.005, the percentage threshold is 0.012 and the fixed
        // threshold is 0.015.
        val percentageThreshold = placementAdRevenue * (1 + adSwapConfig.percentageThresholdValue)
        
        return when (adSwapConfig.thresholdType) {
            SwapThresholdType.PERCENTAGE -> {
                // The comparison is strictly greater, so an alternative with revenue exactly equal
                // to the threshold does not swap. A zero primary revenue with percentage type
                // swaps for any positive alternative.
                alternativeAdRevenue > percentageThreshold
            }
            SwapThresholdType.FIXED -> {
                alternativeAdRevenue > fixedThreshold
            }
            SwapThresholdType.PERCENTAGE_AND_FIXED -> {
                // Both thresholds must be exceeded, so the larger one governs. In the example
                // above the alternative needs more than 0.015.
                alternativeAdRevenue > percentageThreshold && alternativeAdRevenue > fixedThreshold
            }
        }
    }

    /**
     * The swap decision for one opportunity, before the Store-Review guard is consulted and the outcome
     * folded into advisor metadata. It reads only caches and config, never mutates.
     *
     * [blockedNetwork]/[blockedTerm] are only set for the ad network block outcome.
     */
    private class Evaluation(
        val state: AdStrategyState,
        val revenue: Double,
        val adToShow: IWildFullScreenAd? = null,
        val blockedNetwork: String? = null,
        val blockedTerm: String? = null
    )

    /**
     * Returns null only for ad types other than interstitial and rewarded. Every other path yields
     * an Evaluation.
     */
    private fun decide(opportunity: AdOpportunityParams, adSwapConfig: AdSwapConfig): Evaluation? {
        val placementConfig: IFullScreenPlacementConfig? = adsConfig.getFullscreenSpecificConfig(
            opportunity.placementId, opportunity.placementAdType
        )

        // Step 1: Get the ordered candidates of the primary (placement) type and of the alternative type.
        val primaryType = opportunity.placementAdType
        val primaryAdUnits: List<IWildFullScreenAd>
        val alternativeAdUnits: List<IWildFullScreenAd>
        val enableFallbackToAlternativeType: Boolean
        when (primaryType) {
            AdType.INTERSTITIAL -> {
                primaryAdUnits = interstitialCacheController.orderedCandidatesAds
                alternativeAdUnits = rewardedCacheController.orderedCandidatesAds
                // The cast requires that an interstitial placement's config is a non-null
                // InterstitialPlacementConfig. Otherwise it throws.
                enableFallbackToAlternativeType = (placementConfig as InterstitialPlacementConfig).enableFallbackToRewarded
            }
            AdType.REWARDED -> {
                primaryAdUnits = rewardedCacheController.orderedCandidatesAds
                alternativeAdUnits = interstitialCacheController.orderedCandidatesAds
                enableFallbackToAlternativeType = (placementConfig as RewardedPlacementConfig).enableFallbackToInterstitial
            }
            else -> {
                return null
            }
        }

        /**
         * Only the first, best-ordered primary ad matters; its revenue is the baseline for the
         * threshold check.
         */
        val bestPrimary = if (primaryAdUnits.isEmpty()) null else primaryAdUnits.first()

        /**
         * This is checked before anything about primary ads, so with no alternative candidates the
         * state is ALTERNATIVE_AD_TYPE_NOT_READY with revenue 0, even when primary ads exist or
         * swap is disabled.
         */
        if (alternativeAdUnits.isEmpty()) {
            return Evaluation(AdStrategyState.ALTERNATIVE_AD_TYPE_NOT_READY, 0.0)
        }

        // Step 2: Apply the network block list to the alternative-type candidates.
        val eligibleAlternativeUnits = getEligibleAdUnitsForSwap(adSwapConfig, alternativeAdUnits)

        if (eligibleAlternativeUnits.isEmpty()) {
            // Alternative-type ads exist but all are blocked: report the first blocked network with its
            // matched term, scored with the best alternative ad's revenue.
            val blacklistedBest = alternativeAdUnits.mapNotNull { it.adInfo }.firstNotNullOfOrNull { info ->
                blockedTermFor(info, adSwapConfig)?.let { term -> info to term }
            }
            // Revenue comes from the best alternative ad even though it is blocked. blockedNetwork
            // and blockedTerm stay null when no candidate's adInfo matched a term, for example
            // when every candidate was excluded only for lacking adInfo.
            return Evaluation(
                state = AdStrategyState.AD_NET_BLACKLISTED,
                revenue = alternativeAdUnits.first().revenue,
                blockedNetwork = blacklistedBest?.let { AdNetworkBlockMatcher.reportedName(it.first) },
                blockedTerm = blacklistedBest?.second
            )
        }

        // Step 3: Best eligible alternative ad; its revenue is reported for every outcome below.
        val alternativeAdUnit = eligibleAlternativeUnits.first()
        /**
         * This revenue is reported for every outcome below, including those that show nothing.
         */
        val bestRevenue = alternativeAdUnit.revenue

        // If no primary ads at all: the alternative may still be shown without a threshold check.
        if (bestPrimary == null) {
            // With no primary ads, an enabled swap shows the alternative without any threshold
            // comparison.
            if (adSwapConfig.enabled) {
                // Swap enabled: primary type not ready, show the alternative
                return Evaluation(AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY, bestRevenue, alternativeAdUnit)
            } else {
                // Swap disabled: respect fallback logic for cross-type availability
                if (enableFallbackToAlternativeType) {
                    // Fallback enabled: use available alternative ad
                    return Evaluation(AdStrategyState.FALLBACK_TO_ALTERNATIVE, bestRevenue, alternativeAdUnit)
                } else {
                    // Strict mode: no cross-type shows, even when available
                    return Evaluation(AdStrategyState.SWAP_DISABLED_FOR_PLACEMENT, bestRevenue)
                }
            }
        }
        // We have a primary ad: without swap enabled, the same type is used.
        if (!adSwapConfig.enabled) {
            // The same state as the strict-mode path above, but here a primary ad exists. Callers
            // cannot tell the two apart from the state alone.
            return Evaluation(AdStrategyState.SWAP_DISABLED_FOR_PLACEMENT, bestRevenue)
        }
        // Evaluate threshold to determine whether to swap
        val shouldSwap = shouldSwapAd(
            adSwapConfig,
            bestPrimary.revenue,
            alternativeAdUnit.revenue
        )
        if (shouldSwap) {
            // For example, a primary at 0.010 and an alternative at 0.013 with a 0.2 percentage
            // threshold gives 0.013 > 0.012, so the alternative is shown.
            return Evaluation(AdStrategyState.SWAP_THRESHOLD_MET, bestRevenue, alternativeAdUnit)
        } else {
            return Evaluation(AdStrategyState.SWAP_THRESHOLD_NOT_MET, bestRevenue)
        }
    }

    override fun evaluateStrategy(adOpportunity: AdOpportunityParams): StrategyDecision {
        // The placement config is read here and again inside decide, so both reads must resolve
        // the same placement for the swap config and the fallback flag to agree.
        val swapCfg = adsConfig.getFullscreenSpecificConfig(adOpportunity.placementId, adOpportunity.placementAdType).adTypeSwapConfig
        val decision = decide(adOpportunity, swapCfg)
        // Declare as the nullable type so the Store-Review guard can override the state.
        var stateForAdvisor: AdStrategyState? = decision?.state
        // An unsupported ad type gives a null decision, which yields a null state, zero revenue
        // and no ad to show.
        var revenueUSDForAdvisor: Double = decision?.revenue ?: 0.0
        var adToShow: IWildFullScreenAd? = decision?.adToShow

        // Store-Review-guard veto: when the guard holds back the swap for this placement type, no ad is
        // shown but the revenue is still reported. isHeldBackByStoreReviewGuard returns false when
        // storeReviewGuard is null.
        if (adToShow != null && isHeldBackByStoreReviewGuard(adOpportunity.placementAdType)) {
            // The guard is consulted only when an ad would actually be shown. Its veto replaces
            // the state but keeps the revenue, so the reported score is unchanged.
            stateForAdvisor = AdStrategyState.BLOCKED_BY_STORE_REVIEW_GUARD
            adToShow = null
        }

        WildLogger.log(
            message = "[Show] swap decided placement_ad_type=${adOpportunity.placementAdType} outcome=${stateForAdvisor ?: "none"}",
            level = LogLevel.DEBUG
        )
        // The recorded state is the state after the guard, while the blocked network and term come
        // straight from decide and are non-null only for AD_NET_BLACKLISTED.
        adOpportunity.insertSwapInfo(
            state = stateForAdvisor,
            revenue = revenueUSDForAdvisor,
            config = swapCfg,
            blockedNetwork = decision?.blockedNetwork,
            blockedTerm = decision?.blockedTerm
        )

        // strategyResult is null whenever adToShow is null, which covers every outcome other than
        // a swap, a fallback or primary-not-ready that survived the guard.
        return StrategyDecision(
            strategy = NAME,
            state = stateForAdvisor,
            revenue = revenueUSDForAdvisor,
            plan = adToShow?.let { ShowPlan.Single(it) },
            // Revenue scaled by the configured strategy weight.
            adjustedScore = sanitizeStrategyWeight(swapCfg.weight) * revenueUSDForAdvisor
        )
    }

    /**
     * Indicates whether the active Store-Review guard is currently holding back
     * the cross-type swap for the given placement type.
     *
     * - INTERSTITIAL placement + swap-from-INT-to-RV guard active → true (blocked)
     * - REWARDED placement + swap-from-RV-to-INT guard active → true (blocked)
     * - Otherwise → false
     */
    private fun isHeldBackByStoreReviewGuard(placementAdType: AdType): Boolean {
        // storeReviewGuard is a private val, so after this null check it is smart-cast to non-null
        // in the branches below.
        if (storeReviewGuard == null) return false
        return when (placementAdType) {
            // An interstitial placement would swap to rewarded, so the guard's
            // interstitial-to-rewarded check is the one that applies.
            AdType.INTERSTITIAL -> storeReviewGuard.blocksSwapFromIntToRv()
            AdType.REWARDED -> storeReviewGuard.blocksSwapFromRvToInt()
            else -> false
        }
    }
}
