/*
 * Turns one ad opportunity into a StrategyDecision for back-to-back showing. evaluateStrategy
 * reads the placement's config, builds the chain from the cache controllers' ordered candidates,
 * tests it against the threshold and then the store-review guard, records the outcome on the
 * opportunity and scores it by the sanitized weight. onConfigurationChanged swaps adsConfig whole,
 * and each evaluation reads it afresh.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdNetworkBlockMatcher
import adsmanager.core.configuration.AdStrategyBlocks
import adsmanager.core.configuration.AdStrategySlot
import adsmanager.core.configuration.BackToBackConfig
import adsmanager.core.configuration.NetworkMatchMode
import adsmanager.core.configuration.SwapThresholdType
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.sanitizeStrategyWeight
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.WildFullScreenAdCacheController
import adsmanager.core.utils.WildLogger

/**
 * Shows several cached ads back to back when the placement's backToBackConfig allows it and the
 * chain's summed revenue clears the threshold over the best single ad. The chain takes the
 * placement type's ads first (rewarded ads join an interstitial chain only with allowRewardedAds),
 * skips blocked networks and holds at most adsAmount ads, at least two.
 */
internal class BackToBackAdStrategy(
    @Volatile private var adsConfig: WildAdsConfig,
    private val interstitialCacheController: WildFullScreenAdCacheController,
    private val rewardedCacheController: WildFullScreenAdCacheController,
    private val storeReviewGuard: StoreReviewGuard? = null,
) : IFullScreenAdStrategy {

    override val NAME: AdStrategy = AdStrategy.BACK_TO_BACK_ADS

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
    }

    /**
     * Tries the placement's own list by exact match first, then the global strategy block terms
     * for the BACK_TO_BACK slot by substring. An ad without adInfo is never blocked. Only whether
     * a term comes back is used.
     */
    private fun blockedTermFor(ad: IWildFullScreenAd, config: BackToBackConfig): String? {
        val info = ad.adInfo ?: return null
        return AdNetworkBlockMatcher.matchedTerm(info, config.blockedAdNetworkNames, NetworkMatchMode.EXACT)
            ?: AdNetworkBlockMatcher.matchedTerm(
                info,
                AdStrategyBlocks.blockedNetworkTerms(adsConfig.adNetworksBlockedFromStrategies, AdStrategySlot.BACK_TO_BACK),
                NetworkMatchMode.SUBSTRING,
            )
    }

    override fun evaluateStrategy(adOpportunity: AdOpportunityParams): StrategyDecision {
        val config = adsConfig.getFullscreenSpecificConfig(adOpportunity.placementId, adOpportunity.placementAdType).backToBackConfig
        val rewardedPlacement = adOpportunity.placementAdType == AdType.REWARDED
        var state: AdStrategyState
        var revenue = 0.0
        var plan: ShowPlan.Chain? = null
        // A disabled placement still logs and records its state, with revenue 0 and no plan.
        if (!config.enabled) {
            state = AdStrategyState.BACK_TO_BACK_DISABLED_FOR_PLACEMENT
        } else {
            val own = if (rewardedPlacement) rewardedCacheController else interstitialCacheController
            // Rewarded ads are added only to an interstitial chain; a rewarded placement never
            // takes interstitials.
            val others = if (!rewardedPlacement && config.allowRewardedAds) rewardedCacheController.orderedCandidatesAds else emptyList()
            // The placement's own type leads, so the chain's first ad is the top of its own cache.
            val pool = own.orderedCandidatesAds + others
            val eligible = pool.filter { blockedTermFor(it, config) == null }
            // adsAmount below 2 still allows a chain of two; with adsAmount 3 and five eligible
            // ads, the first three are taken.
            val chain = eligible.take(config.adsAmount.coerceAtLeast(2))
            // The summed revenue is reported even when the chain is rejected.
            revenue = chain.sumOf { it.revenue }
            state = when {
                chain.size < 2 -> AdStrategyState.BACK_TO_BACK_NOT_ENOUGH_ADS
                // The chain is weighed against its own first ad as the single.
                !clearsThreshold(config, chain.first().revenue, revenue) -> AdStrategyState.BACK_TO_BACK_THRESHOLD_NOT_MET
                // The guard is checked only once the threshold passes, so threshold outcomes are
                // reported whatever the guard says.
                storeReviewGuard?.blocksBackToBackAds() == true -> AdStrategyState.BLOCKED_BY_STORE_REVIEW_GUARD
                else -> AdStrategyState.BACK_TO_BACK_THRESHOLD_MET
            }
            if (state == AdStrategyState.BACK_TO_BACK_THRESHOLD_MET) {
                plan = ShowPlan.Chain(chain, config.secondsToSkip, config.forceCloseDelaySeconds)
            }
        }
        WildLogger.log("[Show] back to back decided placement_ad_type=${adOpportunity.placementAdType} outcome=$state", LogLevel.DEBUG)
        adOpportunity.insertBackToBackInfo(state, revenue, config)
        return StrategyDecision(
            strategy = NAME,
            state = state,
            revenue = revenue,
            plan = plan,
            adjustedScore = sanitizeStrategyWeight(config.weight) * revenue,
        )
    }

    /** The chain must earn more than the best single ad by the configured threshold. */
    private fun clearsThreshold(config: BackToBackConfig, singleRevenue: Double, chainRevenue: Double): Boolean {
        // Both tests are strict. For example, single 0.02 with fixed 0.01 needs more than 0.03,
        // and with percentage 0.5 it also needs more than 0.03.
        val byFixed = chainRevenue > singleRevenue + config.fixedThresholdValue
        val byPercentage = chainRevenue > singleRevenue * (1 + config.percentageThresholdValue)
        return when (config.thresholdType) {
            SwapThresholdType.PERCENTAGE -> byPercentage
            SwapThresholdType.FIXED -> byFixed
            SwapThresholdType.PERCENTAGE_AND_FIXED -> byPercentage && byFixed
        }
    }
}
