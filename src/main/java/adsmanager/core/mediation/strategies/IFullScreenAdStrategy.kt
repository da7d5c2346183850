package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.configuration.WildAdsConfig

/** One way of choosing the ads of a full-screen show; evaluated for every show. */
interface IFullScreenAdStrategy {
    @Suppress("PropertyName")
    val NAME: AdStrategy
    fun onConfigurationChanged(newConfig: WildAdsConfig)
    fun evaluateStrategy(adOpportunity: AdOpportunityParams): StrategyDecision
}
