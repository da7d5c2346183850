/*
 * What the SDK's components report analytics through. AnalyticsReporter is the implementation;
 * the defaults here are the ones callers leave out.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.NeftaOptimizationType
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.CreativeBlock
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import java.util.UUID

/**
 * Also an IConfigObserver, so it receives configuration changes as well as reports.
 */
interface IAnalyticsReporter : IConfigObserver {
    fun setMediationAdapter(adapter: IWildMediationAdapter)
    fun setMetadata(metadata: IWildAdsMetadata)
    /**
     * Custom params are set as a map and removed by their keys. The exclusion list below is a
     * separate set that is managed the same way.
     */
    fun setCustomEventParams(params: Map<String, String>)
    fun removeCustomEventParams(keys: Set<String>)
    fun clearCustomEventParams()
    fun setExcludedEventParams(keys: Set<String>)
    fun clearExcludedEventParams()
        fun bannerStartAutoRefresh(opportunity: BannerViewOpportunity)
    fun bannerPauseAutoRefresh(opportunity: BannerViewOpportunity)
    /**
     * Banner cache events take the floor params as an already flattened string map, which defaults
     * to empty, while the ceiling comes as BidCeilingParams.
     */
    fun bannerCacheFail(opportunity: BannerViewOpportunity, error: AdError, apsBid: ApsBidOutcome?, bidCeiling: Double?, bidCeilingParams: BidCeilingParams?, bidFloorParams: Map<String, String> = emptyMap())
    fun bannerCacheSuccess(opportunity: BannerViewOpportunity, adInfo: WildAdInfo, apsBid: ApsBidOutcome?, layoutParams: Map<String, String>, bidCeilingParams: BidCeilingParams?, bidFloorParams: Map<String, String> = emptyMap())
    fun cacheStart(request: CacheRequest)
    fun cacheSuccess(request: CacheRequest, adInfo: WildAdInfo)
    fun cacheFail(request: CacheRequest, error: AdError)
    fun flushCacheResults()
    /**
     * retryCount and a nullable ad unit id travel with every skip.
     */
    fun cacheSkip(mediation: MediationId, adType: AdType, error: AdError, retryCount: Int, adUnitId: String?)
    fun noFill(mediation: MediationId, adType: AdType, placementId: String, reason: NoFillReason)
    fun cacheMiss(mediation: MediationId, adType: AdType)
    /**
     * Takes the view params directly, whereas the other full-screen view events take
     * AdOpportunityParams and the served WildAdInfo.
     */
    fun viewAttempt(params: AdsViewParams)
    fun viewStart(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    fun viewDisplay(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    /**
     * The time since the session's last impression and the session view stats are both nullable.
     */
    fun bannerViewStart(opportunity: BannerViewOpportunity, adInfo: WildAdInfo, millisecondsSinceSessionLastImpression: Long?, sessionViewStats: SessionViewStats?, layoutParams: Map<String, String>)
    fun bannerViewDisplay(opportunity: BannerViewOpportunity, adInfo: WildAdInfo, layoutParams: Map<String, String>)
    /**
     * adInfo defaults to null, so a failure can be reported without a served ad's info.
     */
    fun viewFail(error: AdError, params: AdOpportunityParams, adInfo: WildAdInfo? = null)
    fun bannerViewFail(opportunity: BannerViewOpportunity, error: AdError, adInfo: WildAdInfo)
    fun viewClick(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    fun bannerViewClick(opportunity: BannerViewOpportunity, adInfo: WildAdInfo)
    fun viewClose(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    fun viewReward(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    /**
     * The foreground report carries whether a full-screen ad is showing at that moment.
     */
    fun recordAppForeground(isFullScreenAdShowing: Boolean)
    fun recordAppBackground()
    fun viewOpportunity(opportunityParams: AdOpportunityParams)
    fun viewOpportunityFail(error: AdError, opportunityParams: AdOpportunityParams)
    fun viewOpportunitySuccess(opportunityParams: AdOpportunityParams)
    fun viewOpportunityDecision(opportunityParams: AdOpportunityParams)
    fun rewardedButtonViewOpportunity(placement: String, opportunityId: UUID)
    fun rewardedButtonViewStart(placement: String, opportunityId: UUID)
    fun rewardedButtonViewFail(placement: String, opportunityId: UUID, error: AdError)
    fun userConsentUpdate(hasConsent: Boolean, changed: Boolean)
    fun initializationStart(startMediation: Boolean)
    /**
     * Initialization events take the start timestamp, while the Nefta events below take a duration
     * in milliseconds.
     */
    fun initializationSuccess(initializationStartTimestamp: Long)
    /**
     * SdkInitFailureReason.isSkip marks disabled by config and total memory below minimum as
     * deliberate skips, not failures.
     */
    fun initializationFail(initializationStartTimestamp: Long, retryCount: Int, error: AdError, failureReason: SdkInitFailureReason)
    fun configFetch(mediation: String, playerId: String, configSource: String, trigger: String, fetchDuration: Long, success: Boolean, errorCode: String?, errorDescription: String?)
    fun offlineBypass(status: OfflineBypassStatus, internetOnly: Boolean, showBlockingPopup: Boolean)
    fun offlineBypassReadFail(connector: String, failureReason: String)
    fun offlineBypassPopup(action: String, failureReason: String?)
    fun configInvalid(mediation: String, field: String, value: String, reason: String)
    /**
     * The cache attempt id and the opportunity default to null, so a block can be reported outside
     * of any opportunity.
     */
    fun creativeBlocked(block: CreativeBlock, mediation: MediationId, adType: AdType, adUnitId: String?, adInfo: WildAdInfo?, cacheAttemptId: String? = null, opportunity: AdOpportunityParams? = null)
    fun internalError(source: String, errorCode: String, errorDescription: String)
    /**
     * Returns the session keys it built from these values together with the runtime, install and
     * WebView identity.
     */
    fun setCrashReportKeys(projectId: String, environment: String, playerId: String): SdkSessionKeys
    /**
     * Takes a function rather than a map, so the params are produced by the caller's provider and
     * are not fixed when this is set.
     */
    fun setAppHarbrParams(provider: () -> Map<String, String>)
    fun mediationInitializationStart(mediationId: String, sdkVersion: String)
    /**
     * extraParams defaults to empty, so callers with nothing extra can leave it out.
     */
    fun mediationInitializationSuccess(mediationId: String, sdkVersion: String, initializationStartTimestamp: Long, extraParams: Map<String, String> = emptyMap())
    fun mediationInitializationFail(mediationId: String, sdkVersion: String, initializationStartTimestamp: Long, error: AdError)
    fun neftaInitializationStart(sdkVersion: String, optimizationType: NeftaOptimizationType, userConsent: Boolean)
    fun neftaInitializationSuccess(sdkVersion: String, nuid: String, durationMs: Long)
    /**
     * The SDK version and duration may be null.
     */
    fun neftaInitializationFail(errorCode: String, errorDescription: String, sdkVersion: String?, durationMs: Long?)
    fun bannerViewOpportunityStart(opportunity: BannerViewOpportunity)
    fun bannerViewOpportunityStop(opportunity: BannerViewOpportunity)
    fun bannerViewOpportunityFail(opportunity: BannerViewOpportunity, error: AdError)
    fun adUnderlaySkipped(opportunityParams: AdOpportunityParams)
    fun customImpression(impression: CustomAdImpression)
}
