/*
 * Declares how the ads manager drives one mediation. It covers setup (metadata, initialization,
 * config, consent and app events), full-screen readiness checks, per-unit loads and shows, the
 * global banner, and per-placement hosted banners. It also exposes debug views of cached ads, load
 * state, cache limits and the load timeline.
 */
package adsmanager.core.mediation

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.debug.BannerAdjustedDebugSnapshot
import adsmanager.core.debug.BannerBidFloorDebugSnapshot
import adsmanager.core.internal.LoadTimelineRecorder

import android.view.ViewGroup

/** The mediation side of the ads manager: caching, showing and banners. See [MediationController]. */
interface IMediationController {
    fun setMetadata(metadata: IWildAdsMetadata)
    /**
     * This is a suspending call, so callers run it from a coroutine. The delegate may be null.
     */
    suspend fun initialize(adsConfig: WildAdsConfig, adsDelegate: IAdsDelegate?)
    fun onConfigurationChanged(newConfig: WildAdsConfig)
    fun onConsentChanged()
    fun trackAppEvent(eventName: String, params: Map<String, String>)
    fun setOnFullScreenAdCached(listener: () -> Unit)
    fun startCachingVideoAds()

    fun isShowingFullScreenAd(): Boolean
    fun isRewardedAdReady(placementId: String): Boolean
    fun isRewardedAdCached(): Boolean
    fun isInterstitialAdReady(): Boolean
    fun isInterstitialAdReady(placementId: String): Boolean
    fun hasCachedAdWorth(minRevenue: Double): Boolean
    /**
     * The result is a nullable Boolean, so callers must handle a null answer as well as true and
     * false.
     */
    fun isStoreReviewGuardOpen(): Boolean?
    fun rearmStoreReviewGuard()
    fun loadInterstitialAdUnit(adUnitId: String)
    fun loadRewardedAdUnit(adUnitId: String)
    fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean
    fun isRewardedAdUnitLoaded(adUnitId: String): Boolean

    /**
     * The rewarded and closed callbacks may be null. onAdDisplayed is required and receives a
     * nullable AdError along with the opportunity.
     */
    fun showFullScreenAd(
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit,
    )

    /**
     * Returns a nullable AdError. showHostedBanner does the same for a single placement and also
     * accepts an optional onError callback.
     */
    fun showBanner(positions: BannerPositions): AdError?
    fun hideBanner()
    val displayedBannerSize: BannerAdSize?
    fun destroyBanner()
    fun reevaluateBanner()
    fun showHostedBanner(placementId: String, container: ViewGroup, onError: ((AdError) -> Unit)?): AdError?
    fun refuseHostedBanners(error: AdError)
    fun hideHostedBanner(placementId: String)
    fun getDisplayedHostedBannerSize(placementId: String): BannerAdSize?
    fun destroyHostedBanner(placementId: String)

    /**
     * Lookups use the unit id together with the ad type, so callers must pass the type that
     * matches the unit.
     */
    fun getSpecificAdInfo(adUnitId: String, adType: AdType): WildAdInfo?
    fun simulateExpiredReload(adUnitId: String, adType: AdType, fails: Boolean): Boolean
    fun simulateCreativeCloseOnNextRewarded(afterMs: Long): Boolean
    fun launchCreativeCheckDashboard(): Boolean
    fun getPrioritizedRewardedAds(): List<WildAdInfo>
    fun getPrioritizedInterstitialAds(): List<WildAdInfo>
    fun getInterstitialAdUnitIds(): List<String>
    fun getRewardedAdUnitIds(): List<String>
    val mediationId: MediationId
    fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot>
    fun getCacheLimitDebugSnapshots(): List<CacheLimitDebugSnapshot>
    fun getLoadBehavior(): String
    val bannerBidFloorDebugSnapshot: BannerBidFloorDebugSnapshot?
    val bannerAdjustedDebugSnapshot: BannerAdjustedDebugSnapshot?
    val loadTimeline: List<LoadTimelineRecorder.Entry>
}
