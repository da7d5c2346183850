/*
 * Gathers a SelectionSnapshot of both caches and the banner figures, maps each present slot to a
 * rule candidate, derives swap and chain toggles from the placement config and the store-review
 * guard, and maps the rule's index-based Plan back onto slots. The report and a CostAdjustedState
 * are written to the opportunity before the enabled flag decides whether any ShowPlan is returned.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.DurationAdjustedReport
import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.InterstitialPlacementConfig
import adsmanager.core.configuration.RewardedPlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.Clock
import adsmanager.core.internal.SystemClock
import adsmanager.core.mediation.ImpressionSessionTracker
import adsmanager.core.mediation.WildFullScreenAdCacheController
import adsmanager.core.utils.WildLogger

import java.util.UUID

/**
 * Lets [DurationAdjustedRule] pick the ads: every cached ad is scored as its revenue discounted
 * by its duration, and the best single is weighed against the best allowed bundle. The outcome is
 * recorded on the opportunity as a [DurationAdjustedReport]; the ads are forced only while the
 * strategy is enabled. [preview] runs the same path on a throwaway opportunity.
 */
internal class DurationAdjustedAdStrategy(
    @Volatile private var adsConfig: WildAdsConfig,
    private val interstitialCacheController: WildFullScreenAdCacheController,
    private val rewardedCacheController: WildFullScreenAdCacheController,
    private val storeReviewGuard: StoreReviewGuard? = null,
    private val clock: Clock = SystemClock,
) : IFullScreenAdStrategy {

    override val NAME: AdStrategy = AdStrategy.DURATION_ADJUSTED

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
    }

    override fun evaluateStrategy(adOpportunity: AdOpportunityParams): StrategyDecision =
        evaluate(adOpportunity, preview = false)

    /**
     * Uses an empty placement id and skips the disabled early return, so it always reaches the
     * point where the report is set; it returns that report.
     */
    internal fun preview(placementAdType: AdType): DurationAdjustedReport? {
        val adOpportunity = AdOpportunityParams(
            placementId = "",
            placementAdType = placementAdType,
            opportunityId = UUID.randomUUID(),
            mediationId = adsConfig.mediation,
        )
        evaluate(adOpportunity, preview = true)
        return adOpportunity.durationAdjusted
    }

    private fun evaluate(adOpportunity: AdOpportunityParams, preview: Boolean): StrategyDecision {
        // Read once, so one evaluation sees a single config even if onConfigurationChanged runs
        // meanwhile.
        val config = adsConfig
        val cfg = config.costAdjustedConfig.durationAdjustedConfig
        // Outside preview, a disabled strategy records DISABLED and leaves no report on the
        // opportunity.
        if (!cfg.enabled && !preview) {
            adOpportunity.durationAdjustedState = CostAdjustedState.DISABLED
            return StrategyDecision(NAME, null, 0.0, null)
        }
        val rewardedPlacement = adOpportunity.placementAdType == AdType.REWARDED
        val placement = config.getFullscreenSpecificConfig(adOpportunity.placementId, adOpportunity.placementAdType)
        val backToBack = placement.backToBackConfig
        // The banner figures are passed as lambdas, so the snapshot fetches them only if it needs
        // them.
        val snapshot = SelectionSnapshot.of(
            adOpportunity, config, interstitialCacheController, rewardedCacheController, clock,
            { ImpressionSessionTracker.bannerBasis() }, { ImpressionSessionTracker.bannerRevenues() },
            { ImpressionSessionTracker.secondsSinceLastBanner() },
        )
        val present = snapshot.present
        // Candidates keep the order of present, so every index the rule returns (serve, champion,
        // bundle, verdicts) points into present.
        val candidates = present.map {
            DurationAdjustedRule.Candidate(
                rewarded = it.adType == AdType.REWARDED,
                revenue = it.revenue,
                durationSeconds = it.duration.seconds,
                displacedCost = it.displacedCost,
                barred = it.barred,
                chainBlocked = it.chainBlocked,
            )
        }
        // The guard is checked for the swap direction away from the placement's type; without a
        // guard the result is null, which does not block.
        val swapBlocked = if (rewardedPlacement) storeReviewGuard?.blocksSwapFromRvToInt() else storeReviewGuard?.blocksSwapFromIntToRv()
        // The placement's fallback to the other type enables the swap even when adTypeSwapConfig
        // is off.
        val fallback = (placement as? RewardedPlacementConfig)?.enableFallbackToInterstitial
            ?: (placement as? InterstitialPlacementConfig)?.enableFallbackToRewarded ?: false
        val chains = backToBack.enabled && storeReviewGuard?.blocksBackToBackAds() != true
        // Without allowRewardedAds, an interstitial placement allows only int-int chains. A
        // rewarded placement allows rv-rv whenever chains are on, and int-rv only with
        // allowRewardedAds.
        val toggles = DurationAdjustedRule.Toggles(
            swap = swapBlocked != true && (placement.adTypeSwapConfig.enabled || fallback),
            intInt = chains && !rewardedPlacement,
            intRv = chains && backToBack.allowRewardedAds,
            rvRv = chains && (rewardedPlacement || backToBack.allowRewardedAds),
        )
        // The chain cap is the smaller of the rule's maxChainLength and adsAmount raised to 2; for
        // example, maxChainLength 4 with adsAmount 1 gives 2.
        val params = DurationAdjustedRule.Params(
            exponentialHalfLifeSeconds = cfg.exponentialHalfLifeSeconds,
            decayShape = cfg.decayShape,
            hyperbolicHalfLifeSeconds = cfg.hyperbolicHalfLifeSeconds,
            backToBackExtraAdTimePenaltySeconds = cfg.backToBackExtraAdTimePenaltySeconds,
            bannerDisplacementPercentageThreshold = config.costAdjustedConfig.resolvedBannerDisplacementPercentageThreshold,
            maxChainLength = minOf(cfg.maxChainLength, backToBack.adsAmount.coerceAtLeast(2)),
        )
        val plan = DurationAdjustedRule.decide(candidates, rewardedPlacement, toggles, params)
        val served = plan.serve.map { present[it] }
        // enabled and applied both follow cfg.enabled, so a preview of a disabled strategy reports
        // both false.
        val report = DurationAdjustedReport(
            enabled = cfg.enabled,
            applied = cfg.enabled,
            swapEnabled = toggles.swap,
            intIntEnabled = toggles.intInt,
            intRvEnabled = toggles.intRv,
            rvRvEnabled = toggles.rvRv,
            decision = when {
                served.size > 1 -> "b2b"
                served.size == 1 -> if (served.single().adType == AdType.REWARDED) "rv" else "int"
                else -> "none"
            },
            reason = plan.reason.token,
            servedSlots = served.map { it.name },
            championSlot = plan.champion?.let { present[it].name },
            bundleScore = plan.bundle?.score,
            bundleSlots = plan.bundle?.ads.orEmpty().map { present[it].name },
            chainsEvaluated = plan.chainsEvaluated,
            backToBackWithRewardedEnabled = toggles.intRv,
            exponentialHalfLifeSeconds = params.exponentialHalfLifeSeconds,
            decayShape = params.decayShape.name,
            hyperbolicHalfLifeSeconds = params.hyperbolicHalfLifeSeconds,
            backToBackExtraAdTimePenaltySeconds = params.backToBackExtraAdTimePenaltySeconds,
            paramClamped = config.costAdjustedConfig.bannerDisplacementPercentageThresholdClamped,
            slots = present.mapIndexed { i, slot -> DurationAdjustedReport.Slot(slot.name, plan.verdicts[i].score, plan.verdicts[i].eligible) },
        )
        adOpportunity.durationAdjusted = report
        // Serving wins over any reason; among empty plans, FLOOR and EMPTY_CACHE get their own
        // states and all other reasons become NO_ALLOWED_AD.
        adOpportunity.durationAdjustedState = when {
            served.size > 1 -> CostAdjustedState.BACK_TO_BACK
            served.size == 1 -> if (served.single().adType == AdType.REWARDED) CostAdjustedState.REWARDED else CostAdjustedState.INTERSTITIAL
            plan.reason == DurationAdjustedRule.Reason.FLOOR -> CostAdjustedState.WITHHELD_BY_FLOOR
            plan.reason == DurationAdjustedRule.Reason.EMPTY_CACHE -> CostAdjustedState.NO_CACHED_AD
            else -> CostAdjustedState.NO_ALLOWED_AD
        }
        // Previews are not logged.
        if (!preview) {
            WildLogger.log(
                "[Show] duration adjusted decided placement_ad_type=${adOpportunity.placementAdType} " +
                    "decision=${report.decision} reason=${report.reason}",
                LogLevel.DEBUG,
            )
        }
        // Reached only by a preview of a disabled strategy, which then forces nothing.
        if (!cfg.enabled) return StrategyDecision(NAME, null, 0.0, null)
        // Slots without a live ad are dropped, so a two-slot serve can shrink to a Single or to no
        // plan at all.
        val ads = served.mapNotNull { it.ad }
        val showPlan = when (ads.size) {
            0 -> null
            1 -> ShowPlan.Single(ads.single())
            else -> ShowPlan.Chain(ads, backToBack.secondsToSkip, backToBack.forceCloseDelaySeconds)
        }
        // Ads are forced even when no plan remains. withheld marks a floor refusal, so the caller
        // can tell it apart from an empty cache.
        return StrategyDecision(
            NAME,
            null,
            revenue = ads.sumOf { it.revenue },
            plan = showPlan,
            forceStrategyAds = true,
            withheld = plan.reason == DurationAdjustedRule.Reason.FLOOR,
        )
    }
}
