package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.InterstitialPlacementConfig
import adsmanager.core.configuration.SwapThresholdType
import adsmanager.core.configuration.WildAdsConfig

/**
 * Picks one decision among the strategies' evaluations: a decision that forces its ads wins;
 * otherwise the one with a plan and the highest adjusted score, earlier strategies winning ties.
 * On an interstitial placement whose preferRewardedOverBackToBackConfig is enabled, a rewarded
 * swap is taken over a winning back-to-back chain unless the chain earns more than the threshold.
 */
object StrategySelector {
    fun select(
        decisions: List<StrategyDecision>,
        adOpportunity: AdOpportunityParams,
        adsConfig: WildAdsConfig?,
    ): StrategyDecision? {
        decisions.firstOrNull { it.forceStrategyAds }?.let { return it }
        val best = decisions.filter { it.plan != null }.maxByOrNull { it.adjustedScore } ?: return null
        if (best.strategy != AdStrategy.BACK_TO_BACK_ADS || adOpportunity.placementAdType != AdType.INTERSTITIAL) return best
        val placement = adsConfig?.getFullscreenSpecificConfig(adOpportunity.placementId, AdType.INTERSTITIAL)
        val prefer = (placement as? InterstitialPlacementConfig)?.preferRewardedOverBackToBackConfig ?: return best
        if (!prefer.enabled) return best
        val rewardedSwap = decisions.firstOrNull {
            it.strategy == AdStrategy.SWAP_AD && it.plan?.ads?.singleOrNull()?.adType == AdType.REWARDED
        } ?: return best
        val byFixed = best.revenue > rewardedSwap.revenue + prefer.fixedThresholdValue
        val byPercentage = best.revenue > rewardedSwap.revenue * (1 + prefer.percentageThresholdValue)
        val chainWins = when (prefer.thresholdType) {
            SwapThresholdType.PERCENTAGE -> byPercentage
            SwapThresholdType.FIXED -> byFixed
            SwapThresholdType.PERCENTAGE_AND_FIXED -> byPercentage && byFixed
        }
        return if (chainWins) best else rewardedSwap
    }
}
