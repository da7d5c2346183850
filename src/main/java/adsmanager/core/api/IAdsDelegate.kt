/*
 * Callbacks from the SDK to the game: cached and shown ads, opportunity outcomes, banner events,
 * and the game's veto on a display attempt (a non-null DenialReason refuses it).
 */
package adsmanager.core.api

import adsmanager.core.mediation.WildAdInfo

interface IAdsDelegate {
    fun adCached(adInfo: WildAdInfo)
    fun highValueAdCached(adInfo: WildAdInfo)
    fun adClicked(opportunityData: AdOpportunityData)
    fun adDisplayed(opportunityData: AdOpportunityData)
    fun adDisplayFailed(error: AdError, opportunityData: AdOpportunityData)
    fun adRewarded(opportunityData: AdOpportunityData)
    fun adClosed(opportunityData: AdOpportunityData)
    fun adImpression(adInfo: WildAdInfo, placementId: String)
    fun bannerAdLoaded(adInfo: WildAdInfo, placementId: String, size: BannerAdSize)
    fun bannerAdFailedToLoad(error: AdError, placementId: String)
    fun bannerAdShown(adInfo: WildAdInfo, placementId: String, size: BannerAdSize)
    fun bannerAdResized(adInfo: WildAdInfo, placementId: String, size: BannerAdSize)
    suspend fun evaluateDisplayAttempt(adType: AdType, placementId: String): DenialReason?
}
