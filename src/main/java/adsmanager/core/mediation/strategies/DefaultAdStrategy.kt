/*
 * Takes the first ordered cached candidate of the placement's own type as a single-ad plan. It
 * records the ready or not-ready state and that ad's revenue on the opportunity, and returns no
 * plan with revenue 0 when that cache is empty.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.WildFullScreenAdCacheController

/** Shows the best cached ad of the placement's own type. */
internal class DefaultAdStrategy(
    @Volatile private var adsConfig: WildAdsConfig,
    private val interstitialCacheController: WildFullScreenAdCacheController,
    private val rewardedCacheController: WildFullScreenAdCacheController,
) : IFullScreenAdStrategy {

    override val NAME: AdStrategy = AdStrategy.DEFAULT

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
    }

    override fun evaluateStrategy(adOpportunity: AdOpportunityParams): StrategyDecision {
        // The other ad type is never considered here, whatever the placement config allows.
        val controller = if (adOpportunity.placementAdType == AdType.REWARDED) rewardedCacheController else interstitialCacheController
        val ad = controller.orderedCandidatesAds.firstOrNull()
        val state = if (ad == null) AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY else AdStrategyState.PLACEMENT_AD_READY
        val revenue = ad?.revenue ?: 0.0
        adOpportunity.insertPlacementStrategyInfo(state, revenue)
        return StrategyDecision(NAME, state, revenue, ad?.let { ShowPlan.Single(it) })
    }
}
