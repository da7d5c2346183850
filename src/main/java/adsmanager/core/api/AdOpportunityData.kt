/*
 * What an ad opportunity handed back to the game: mediation, revenue, placement, the chosen
 * strategy and the cached and displayed ads at the time.
 */
package adsmanager.core.api

import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.strategies.AdStrategy

data class AdOpportunityData(
    val mediationId: MediationId,
    val revenue: Double,
    val placementId: String,
    val placementAdType: AdType,
    val opportunityId: String,
    val selectedStrategy: AdStrategy,
    val readyInterstitialAdInfos: List<WildAdInfo>,
    val readyRewardedAdInfos: List<WildAdInfo>,
    val displayedAdInfos: List<WildAdInfo>
) {
    val impressionStrategy: AdStrategy get() = selectedStrategy
    val cachedInterstitialAdInfos: List<WildAdInfo> get() = readyInterstitialAdInfos
    val cachedRewardedAdInfos: List<WildAdInfo> get() = readyRewardedAdInfos
}
