/*
 * Turns a debug-forced ad behavior into a StrategyDecision built only from ads already cached, or
 * into a reason why it cannot. plan dispatches on the behavior to one private builder, which draws
 * from the placement-type list and the other-type list. Each builder returns Skipped with a
 * snake_case reason when the lists hold too few ads, and Applied otherwise. NONE yields null,
 * meaning nothing is forced.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdType
import adsmanager.core.configuration.BackToBackConfig
import adsmanager.core.debug.ForcedAdBehavior
import adsmanager.core.mediation.strategies.AdStrategy
import adsmanager.core.mediation.strategies.AdStrategyState
import adsmanager.core.mediation.strategies.ShowPlan
import adsmanager.core.mediation.strategies.StrategyDecision

/** Translates a debug-forced ad behavior into a concrete show plan, reusing cached ads. */
internal object ForcedAdBehaviorPlanner {
    /**
     * ForcedDisplayFailureAd reports this text, so a forced failure can be told apart from a real
     * one.
     */
    const val FORCED_DISPLAY_ERROR_MESSAGE = "debug-forced display failure"

    /**
     * Applied carries the decision to use in place of the normal one; Skipped carries the reason
     * the cache could not support the behavior.
     */
    internal sealed interface Outcome {
        data class Applied(val decision: StrategyDecision) : Outcome
        data class Skipped(val reason: String) : Outcome
    }

    fun plan(
        behavior: ForcedAdBehavior,
        placementAdType: AdType,
        selected: StrategyDecision?,
        placementTypeAds: List<IWildFullScreenAd>,
        otherTypeAds: List<IWildFullScreenAd>,
        backToBackConfig: BackToBackConfig,
    ): Outcome? = when (behavior) {
        ForcedAdBehavior.NONE -> null
        ForcedAdBehavior.AD_SWAP -> swap(otherTypeAds)
        ForcedAdBehavior.BACK_TO_BACK -> backToBack(placementTypeAds, otherTypeAds, backToBackConfig)
        ForcedAdBehavior.DISPLAY_ERROR -> displayError(selected, placementTypeAds, otherTypeAds)
        ForcedAdBehavior.NOT_WORTH_SHOWING -> notWorthShowing(placementAdType, placementTypeAds, otherTypeAds)
    }

    private fun swap(otherTypeAds: List<IWildFullScreenAd>): Outcome {
        // Only the first other-type ad is used, so a swap never picks a placement-type ad.
        val ad = otherTypeAds.firstOrNull() ?: return Outcome.Skipped("no_other_type_ad_cached")
        return Outcome.Applied(
            StrategyDecision(
                strategy = AdStrategy.SWAP_AD,
                state = AdStrategyState.SWAP_THRESHOLD_MET,
                revenue = ad.revenue,
                plan = ShowPlan.Single(ad),
            ),
        )
    }

    private fun backToBack(
        placementTypeAds: List<IWildFullScreenAd>,
        otherTypeAds: List<IWildFullScreenAd>,
        config: BackToBackConfig,
    ): Outcome {
        // Placement-type ads come first, and adsAmount is raised to at least 2. For example,
        // adsAmount 1 takes up to 2 ads, and adsAmount 4 with 3 ads cached takes all 3.
        val ads = (placementTypeAds + otherTypeAds).take(config.adsAmount.coerceAtLeast(2))
        if (ads.size < 2) return Outcome.Skipped("fewer_than_two_ads_cached")
        return Outcome.Applied(
            StrategyDecision(
                strategy = AdStrategy.BACK_TO_BACK_ADS,
                state = AdStrategyState.BACK_TO_BACK_THRESHOLD_MET,
                revenue = ads.sumOf { it.revenue },
                plan = ShowPlan.Chain(ads, config.secondsToSkip, config.forceCloseDelaySeconds),
            ),
        )
    }

    /**
     * Wraps the selected plan's first ad (or else the first cached ad) so that showing it
     * reports a display failure.
     */
    private fun displayError(
        selected: StrategyDecision?,
        placementTypeAds: List<IWildFullScreenAd>,
        otherTypeAds: List<IWildFullScreenAd>,
    ): Outcome {
        // The target falls back from the selected plan's first ad, to the first placement-type ad,
        // to the first other-type ad.
        val target = selected?.plan?.ads?.firstOrNull()
            ?: placementTypeAds.firstOrNull()
            ?: otherTypeAds.firstOrNull()
            ?: return Outcome.Skipped("no_ad_cached")
        // The selected strategy and state are kept so that only the show fails; with nothing
        // selected, DEFAULT and a null state are used.
        val strategy = selected?.strategy ?: AdStrategy.DEFAULT
        val plan = ShowPlan.Single(
            ForcedDisplayFailureAd(target),
        )
        return Outcome.Applied(
            StrategyDecision(strategy, selected?.state, target.revenue, plan),
        )
    }

    private fun notWorthShowing(
        placementAdType: AdType,
        placementTypeAds: List<IWildFullScreenAd>,
        otherTypeAds: List<IWildFullScreenAd>,
    ): Outcome {
        // Non-interstitial placements are skipped before the cache is checked.
        if (placementAdType != AdType.INTERSTITIAL) {
            return Outcome.Skipped("interstitial_placements_only")
        }
        // At least one ad of either type must be cached, even though none is shown.
        if (placementTypeAds.isEmpty() && otherTypeAds.isEmpty()) {
            return Outcome.Skipped("no_ad_cached")
        }
        // No creative is replayed: the decision carries no plan.
        return Outcome.Applied(
            StrategyDecision(AdStrategy.BANNER_ADJUSTED, null, 0.0, null, true, true),
        )
    }
}
