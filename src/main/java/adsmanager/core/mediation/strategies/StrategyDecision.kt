package adsmanager.core.mediation.strategies

/**
 * What one strategy would do for an opportunity. [plan] is null when it would show nothing.
 * [forceStrategyAds] makes the selector take this decision over the scored ones; [withheld] means
 * the decision is to show nothing on purpose (every candidate fell below the floor).
 * [adjustedScore] is the revenue scaled by the strategy weight, which the selector compares.
 */
data class StrategyDecision(
    val strategy: AdStrategy,
    val state: AdStrategyState?,
    val revenue: Double,
    val plan: ShowPlan?,
    val forceStrategyAds: Boolean = false,
    val withheld: Boolean = false,
    val adjustedScore: Double = revenue,
)
