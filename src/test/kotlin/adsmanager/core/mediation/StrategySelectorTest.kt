/*
 * Checks StrategySelector.select against hand-built StrategyDecision lists. A forced decision is
 * picked even with score 0 and no plan. Otherwise the decision with a plan and the highest score
 * wins, a tie goes to the earlier entry, and a list with no planned decision yields null.
 */
package adsmanager.core.mediation

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.strategies.AdStrategy
import adsmanager.core.mediation.strategies.StrategyDecision
import adsmanager.core.mediation.strategies.StrategySelector
import adsmanager.core.mediation.strategies.ShowPlan
import java.util.UUID
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** Which strategy's decision a show plays. */
class StrategySelectorTest {
    private val opportunity = AdOpportunityParams(
        placementId = "level-end", placementAdType = AdType.INTERSTITIAL,
        opportunityId = UUID.randomUUID(), mediationId = MediationId.LEVEL_PLAY,
    )
    /**
     * Passing plan = true attaches an empty Chain, which is enough to count as having a plan.
     * adjustedScore mirrors score, so the two never disagree in these cases.
     */
    private fun decision(strategy: AdStrategy, score: Double, plan: Boolean = true, forced: Boolean = false) =
        StrategyDecision(strategy, null, score, if (plan) ShowPlan.Chain(emptyList(), 0, 0) else null, forceStrategyAds = forced, adjustedScore = score)

    @Test
    fun forcedDecisionWinsElseTheBestScoredPlanWithEarlierStrategiesWinningTies() {
        val default = decision(AdStrategy.DEFAULT, 0.02)
        val swap = decision(AdStrategy.SWAP_AD, 0.03)
        val tie = decision(AdStrategy.BACK_TO_BACK_ADS, 0.02)
        // Holds the highest score, 0.5, yet is never chosen, because it has no plan.
        val noPlan = decision(AdStrategy.DURATION_ADJUSTED, 0.5, plan = false)
        assertSame(swap, StrategySelector.select(listOf(default, swap, noPlan), opportunity, null))
        assertSame(default, StrategySelector.select(listOf(default, tie), opportunity, null))
        val forced = decision(AdStrategy.BANNER_ADJUSTED, 0.0, plan = false, forced = true)
        assertSame(forced, StrategySelector.select(listOf(default, swap, forced), opportunity, null))
        assertNull(StrategySelector.select(listOf(noPlan), opportunity, null))
    }
}
