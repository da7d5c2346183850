/*
 * Decides which cached full-screen ads to serve by weighing each ad's revenue against the banner
 * revenue that showing it would displace. evaluate reads the config once and builds a
 * SelectionSnapshot from both cache controllers and the banner lambdas. It turns the snapshot's
 * present slots into BannerAdjustedRule candidates, derives Settings from the placement config and
 * the optional StoreReviewGuard, and asks the rule for a Plan. The plan is always recorded on the
 * opportunity as a BannerAdjustedReport and a CostAdjustedState, but forced ads are returned only
 * when the strategy is enabled and the banner basis is usable. preview runs the same path on a
 * throwaway opportunity without logging.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.BannerAdjustedReport
import adsmanager.core.analytics.BannerAdjustedSlot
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
 * Full-screen strategy that weighs the cached ads against the banner revenue they would displace.
 *
 * It builds a [SelectionSnapshot], lets [BannerAdjustedRule] decide which ads to serve and records the
 * outcome as a [BannerAdjustedReport] on the opportunity. The ads are only forced when the strategy is
 * enabled and a banner basis is usable.
 *
 * [preview] builds the same report for a placement ad type without logging and also runs when the
 * config does not have the strategy evaluated.
 */
internal class BannerAdjustedAdStrategy(
    @Volatile private var adsConfig: WildAdsConfig,
    private val interstitialCacheController: WildFullScreenAdCacheController,
    private val rewardedCacheController: WildFullScreenAdCacheController,
    private val storeReviewGuard: StoreReviewGuard? = null,
    private val clock: Clock = SystemClock,
    private val bannerBasis: () -> BannerBasis = { ImpressionSessionTracker.bannerBasis() },
    private val bannerRevenues: () -> List<Double> = { ImpressionSessionTracker.bannerRevenues() },
    private val secondsSinceLastBanner: () -> Double? = { ImpressionSessionTracker.secondsSinceLastBanner() },
) : IFullScreenAdStrategy {

    override val NAME: AdStrategy = AdStrategy.BANNER_ADJUSTED

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // adsConfig is volatile, so a concurrent evaluate sees either the old config or the new
        // one, never a mix, because it copies the reference once before using it.
        adsConfig = newConfig
    }

    // The live path; its decision is what the caller acts on, unlike preview, which keeps only the
    // report.
    override fun evaluateStrategy(adOpportunity: AdOpportunityParams): StrategyDecision {
        return evaluate(adOpportunity, preview = false)
    }

    /** Builds the selection report for a preview opportunity of the given ad type. */
    internal fun preview(placementAdType: AdType): BannerAdjustedReport? {
        // The opportunity gets a fresh random id and the current mediation, so it never matches a
        // real opportunity.
        val adOpportunity = AdOpportunityParams(
            placementId = PREVIEW_PLACEMENT,
            placementAdType = placementAdType,
            opportunityId = UUID.randomUUID(),
            mediationId = adsConfig.mediation,
        )
        // The returned decision is discarded because preview needs only the report that evaluate
        // stores on the opportunity.
        evaluate(adOpportunity, preview = true)
        return adOpportunity.bannerAdjusted
    }

    private fun evaluate(adOpportunity: AdOpportunityParams, preview: Boolean): StrategyDecision {
        // Every setting below is read from this one local, so a config change during evaluation
        // cannot mix values from two configs.
        val config = adsConfig
        val costAdjusted = config.costAdjustedConfig
        val cfg = costAdjusted.bannerAdjustedConfig
        val threshold = costAdjusted.resolvedBannerDisplacementPercentageThreshold
        val evaluated = cfg.isEvaluated

        // Live evaluation sits out when the strategy is not evaluated; preview still builds the report.
        if (!evaluated && !preview) {
            // On this early exit no report is written, and the decision carries no show plan and
            // zero expected revenue.
            adOpportunity.bannerAdjustedState = CostAdjustedState.DISABLED
            return StrategyDecision(NAME, null, 0.0, null)
        }

        val rewardedPlacement = adOpportunity.placementAdType == AdType.REWARDED
        val placementConfig = config.getFullscreenSpecificConfig(
            adOpportunity.placementId,
            adOpportunity.placementAdType,
        )
        val backToBackConfig = placementConfig.backToBackConfig

        val snapshot = SelectionSnapshot.of(
            adOpportunity, config, interstitialCacheController, rewardedCacheController,
            clock, bannerBasis, bannerRevenues, secondsSinceLastBanner,
        )
        val basis = snapshot.basis
        val present = snapshot.present
        // Candidates keep the order of present, so every index in the plan is a position in
        // present. The fit flags are the inverse of the slot's barred and chainBlocked flags.
        val candidates = present.map {
            BannerAdjustedRule.Candidate(
                adType = it.adType,
                revenue = it.revenue,
                displacedCost = it.displacedCost,
                pressureFits = !it.barred,
                chainFits = !it.chainBlocked,
            )
        }

        // Without a guard, no swap or back-to-back restriction applies.
        val swapFromInterstitialToRewardedBlocked = storeReviewGuard?.blocksSwapFromIntToRv() ?: false
        val swapFromRewardedToInterstitialBlocked = storeReviewGuard?.blocksSwapFromRvToInt() ?: false
        val backToBackPolicySettingBlocked = storeReviewGuard?.blocksBackToBackAds() ?: false
        // Back-to-back adjustment needs both the placement's own back-to-back setting and a guard
        // that does not block it.
        val adjustBackToBackActive = backToBackConfig.enabled && !backToBackPolicySettingBlocked

        // The casts require the placement config to match the placement ad type; a mismatch throws
        // ClassCastException.
        val settings = if (rewardedPlacement) {
            val rv = placementConfig as RewardedPlacementConfig
            // Here the interstitial follow-up in a chain depends only on the
            // rewarded-to-interstitial swap guard, not on adjustBackToBackActive. A swap is
            // allowed by either the swap config or the interstitial fallback.
            BannerAdjustedRule.Settings(
                threshold = threshold,
                swapMultiplier = cfg.swapMultiplier,
                backToBackMultiplier = cfg.backToBackMultiplier,
                rewardedBackToBack = adjustBackToBackActive,
                rewardedBackToBackRewarded = adjustBackToBackActive && backToBackConfig.allowRewardedAds,
                rewardedBackToBackInterstitial = !swapFromRewardedToInterstitialBlocked,
                adsAmount = backToBackConfig.adsAmount,
                rewardedSwap = !swapFromRewardedToInterstitialBlocked &&
                    (rv.adTypeSwapConfig.enabled || rv.enableFallbackToInterstitial),
            )
        } else {
            val int = placementConfig as InterstitialPlacementConfig
            // Fallback counts as a swap only when no interstitial is present at all. For example,
            // with two cached rewarded ads and fallback enabled, interstitialSwap is true even if
            // adTypeSwapConfig is disabled.
            val noInterstitialServable = int.enableFallbackToRewarded &&
                present.none { it.adType == AdType.INTERSTITIAL }
            BannerAdjustedRule.Settings(
                threshold = threshold,
                swapMultiplier = cfg.swapMultiplier,
                backToBackMultiplier = cfg.backToBackMultiplier,
                interstitialSwap = !swapFromInterstitialToRewardedBlocked &&
                    (int.adTypeSwapConfig.enabled || noInterstitialServable),
                interstitialBackToBack = adjustBackToBackActive,
                interstitialBackToBackRewarded =
                    adjustBackToBackActive && backToBackConfig.allowRewardedAds &&
                        !swapFromInterstitialToRewardedBlocked,
                adsAmount = backToBackConfig.adsAmount,
            )
        }

        // Without a usable basis the rule is skipped, and an empty Plan yields no picks, no reason
        // and the state NO_BANNER_BASIS.
        val plan = if (basis.usable) {
            if (rewardedPlacement) BannerAdjustedRule.decideRewarded(candidates, settings)
            else BannerAdjustedRule.decideInterstitial(candidates, settings)
        } else {
            BannerAdjustedRule.Plan()
        }

        // A strategy that is evaluated but not enabled still builds the full report but never
        // forces ads.
        val applied = cfg.enabled && basis.usable
        // plan.serve lists positions in present in serving order, so selectedInOrder is the
        // sequence that would be shown.
        val selectedInOrder = plan.serve.map { present[it] }
        // The reported indices are each slot's own index, not its position in present. They are
        // null when the basis is unusable or the plan picked -1.
        val report = BannerAdjustedReport(
            enabled = cfg.enabled,
            applied = applied,
            rewardedPlacement = rewardedPlacement,
            bannerTracked = basis.usable,
            decision = decisionToken(selectedInOrder, rewardedPlacement),
            reason = plan.reason?.token,
            present = selectedInOrder.map { it.name },
            interstitialIndex = plan.interstitial.takeIf { basis.usable && it >= 0 }?.let { present[it].index },
            rewardedIndex = plan.rewarded.takeIf { basis.usable && it >= 0 }?.let { present[it].index },
            reorderFlipped = reorderFlipped(candidates, AdType.INTERSTITIAL, plan.interstitial, basis.usable),
            b2bReorderFlipped = reorderFlipped(candidates, AdType.REWARDED, plan.rewarded, basis.usable),
            swapGate = plan.swapGate.toReported(),
            b2bGate = plan.backToBackGate.toReported(),
            swapMultiplier = cfg.swapMultiplier,
            b2bMultiplier = cfg.backToBackMultiplier,
            slots = snapshot.slots.map { slot ->
                val candidate = present.indexOf(slot).takeIf { it >= 0 }?.let { candidates[it] }
                // Slots cover every snapshot slot, including absent ones. A slot is matched to its
                // candidate through indexOf in present, so an absent slot gets null value and
                // clearsFloor.
                BannerAdjustedSlot(
                    adType = slot.adType,
                    index = slot.index,
                    present = slot.present,
                    ad = slot.ad,
                    durationSeconds = slot.duration.seconds.takeIf { slot.present },
                    durationFromTable = slot.duration.fromTable.takeIf { slot.present },
                    value = candidate?.value?.takeIf { basis.usable },
                    // Floor clearance is reported for interstitial placements only.
                    clearsFloor = candidate?.let {
                        // True only for a viable candidate whose revenue clears the floor that
                        // BannerAdjustedRule.clearsFloor derives from its displaced cost and the
                        // threshold.
                        if (basis.usable && !rewardedPlacement) {
                            it.viable &&
                                BannerAdjustedRule.clearsFloor(it.revenue, it.displacedCost, threshold)
                        } else {
                            null
                        }
                    },
                    barred = slot.barred,
                    cacheAgeSeconds = slot.cacheAgeSeconds,
                )
            },
        )
        // Written on both the live and the preview path, replacing any earlier report on this
        // opportunity.
        adOpportunity.bannerAdjusted = report
        // present.isEmpty() separates an empty cache from a cache whose ads were all disallowed.
        adOpportunity.bannerAdjustedState = state(basis.usable, plan, selectedInOrder, present.isEmpty())

        // One DEBUG line per decision. Preview stays silent.
        if (!preview) {
            // Logged even when the decision is not applied, so a disabled strategy still shows
            // what it would have chosen.
            WildLogger.log(
                "[Show] banner adjusted decided placement_ad_type=${adOpportunity.placementAdType} " +
                    "applied=$applied decision=${report.decision} reason=${report.reason ?: "none"}",
                LogLevel.DEBUG,
            )
        }

        // When not applied, the report and state stay on the opportunity but nothing is forced.
        if (!applied) return StrategyDecision(NAME, null, 0.0, null)

        // Selected slots without an ad object are dropped here, yet they still count in the
        // report's decision token and state.
        val ads = selectedInOrder.mapNotNull { it.ad }
        // With zero ads the show plan is null while forceStrategyAds stays true. One ad gives
        // Single, and two or more give a Chain that uses the placement's skip and force-close
        // timings.
        val showPlan = when (ads.size) {
            0 -> null
            1 -> ShowPlan.Single(ads.single())
            else -> ShowPlan.Chain(
                ads,
                backToBackConfig.secondsToSkip,
                backToBackConfig.forceCloseDelaySeconds,
            )
        }
        // expectedRevenue sums only the ads actually shown; for example, ads of 0.02 and 0.03 give
        // 0.05.
        return StrategyDecision(
            NAME,
            null,
            revenue = ads.sumOf { it.revenue },
            plan = showPlan,
            forceStrategyAds = true,
            // Every candidate fell below the floor.
            withheld = plan.reason == BannerAdjustedRule.Reason.FLOORED_ALL,
        )
    }

    /**
     * Whether the highest-revenue viable candidate of [adType] differs from the plan's pick.
     * Null when the basis is unusable, nothing was picked or fewer than two candidates have that type.
     */
    private fun reorderFlipped(
        candidates: List<BannerAdjustedRule.Candidate>,
        adType: AdType,
        champion: Int,
        basisUsable: Boolean,
    ): Boolean? {
        // With no usable basis or no pick there is nothing to compare, so the result is null
        // rather than false.
        if (!basisUsable || champion < 0) return null
        val rows = candidates.indices.filter { candidates[it].adType == adType }
        if (rows.size < 2) return null
        // Compares positions in candidates. For example, with interstitial rows 0 and 2, both
        // viable with revenues 0.01 and 0.04, and champion 0, topRevenueRow is 2, so the result is
        // true. If no row is viable, topRevenueRow is null and the result is also true.
        val topRevenueRow = rows.filter { candidates[it].viable }
            .maxByOrNull { candidates[it].revenue }
        return topRevenueRow != champion
    }

    /** A gate that was not evaluated is reported as null. */
    private fun BannerAdjustedRule.Gate.toReported(): Boolean? =
        if (evaluated) passed else null

    /** More than one served ad is a back-to-back chain. */
    private fun decisionToken(
        served: List<SelectionSnapshot.Slot>,
        rewardedPlacement: Boolean,
    ): String = when {
        // Size is checked before placement type, so an empty selection reads no_fill for rewarded
        // placements and no_video for interstitial ones.
        served.size > 1 -> "b2b"
        served.size == 1 && served.single().adType == AdType.REWARDED -> "rv"
        served.size == 1 -> "int"
        rewardedPlacement -> "no_fill"
        else -> "no_video"
    }

    // Checks run in priority order: an unusable basis hides everything else, served ads come
    // before reasons, and a fully floored plan is reported ahead of an empty cache.
    private fun state(
        basisUsable: Boolean,
        plan: BannerAdjustedRule.Plan,
        selectedInOrder: List<SelectionSnapshot.Slot>,
        nothingCached: Boolean,
    ): CostAdjustedState = when {
        !basisUsable -> CostAdjustedState.NO_BANNER_BASIS
        selectedInOrder.size > 1 -> CostAdjustedState.BACK_TO_BACK
        selectedInOrder.size == 1 -> if (selectedInOrder.single().adType == AdType.REWARDED) {
            CostAdjustedState.REWARDED
        } else {
            CostAdjustedState.INTERSTITIAL
        }
        plan.reason == BannerAdjustedRule.Reason.FLOORED_ALL -> CostAdjustedState.WITHHELD_BY_FLOOR
        nothingCached -> CostAdjustedState.NO_CACHED_AD
        else -> CostAdjustedState.NO_ALLOWED_AD
    }

    // Holds the placement id that preview gives its opportunity.
    private companion object {
        // Placement id of an opportunity built for preview rather than a real show.
        const val PREVIEW_PLACEMENT = ""
    }
}
