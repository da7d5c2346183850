/*
 * Defines the surface a host app uses to run the ads SDK: start-up, consent, banners, full-screen
 * ads, analytics parameters and daily impression caps. The required call order is initialize
 * first, with setUserConsent before initializeMediation when consent must be gathered. A
 * full-screen ad starts at createAdOpportunity, which returns an ID string. The ad is then played
 * through showInterstitialAd or showRewardedAd, whose callbacks hand back AdOpportunityData.
 * Config params, custom event params and the excluded-key set are shared stored state: each setter
 * or remover changes what later ad requests and analytics events carry, until the matching clear
 * or remove call.
 */
package adsmanager.core.api

import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.WildAdInfo

import android.app.Activity
import android.view.ViewGroup

import java.util.UUID

/**
 * Most members are abstract, so an implementation must supply them. setChildDirected and
 * setOfflineBypassListener default to doing nothing. getOfflineBypassStatus defaults to a fixed
 * status: not bypassing, airplane mode off, Wi-Fi and mobile data on, an active network present,
 * and trigger QUERY. An implementation that leaves these three alone therefore compiles and runs
 * but never reports a bypass or a network change. It also ignores any listener passed in.
 */
interface IWildlifeAdsManager {
    /**
     * Initialize the SDK.
     *
     * @param defaultConfig Config to start on before the hosted config is available, or null.
     * @param firstSessionConfigTimeoutMs Upper bound (ms) to wait for the hosted config
     * when no [defaultConfig] is supplied.
     * @param completion Called once initialization has finished.
     */
    fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        activity: Activity,
        delegate: IAdsDelegate?,
        startMediation: Boolean = true,
        firstSessionConfigTimeoutMs: Long = 0L,
        defaultConfig: WildAdsConfig? = null,
        testMode: Boolean = false,
        completion: () -> Unit
    )

    /**
     * Update the player ID associated with this session.
     * This is useful when the player ID changes during the session (e.g., login/logout).
     * 
     * @param playerUserId The new player/user ID, or empty string, null, or "PENDING" to indicate no player is available.
     */
    fun updatePlayerId(playerUserId: String?)

    /**
     * Initialize the MediationManager after user consent is obtained.
     * Call this method after GDPR consent dialog if you need mediation features (offerwall, banner, etc.)
     * to avoid GDPR compliance issues. This must be called AFTER setUserConsent() has been called.
     */
    fun initializeMediation(completion: () -> Unit = {})
    
    /**
     * Set user consent for GDPR compliance.
     * Must be called BEFORE initializeMediation() if GDPR consent is required.
     * 
     * @param hasConsent true if user has granted consent, false otherwise
     */
    fun setUserConsent(hasConsent: Boolean)
    
    /**
     * Configure whether this app is child-directed.
     * @param isChildDirected true if the app is child-directed, false if not (default)
     */
    fun setChildDirected(isChildDirected: Boolean) {}

    /**
     * Register a listener to be notified of offline-bypass status changes.
     * Pass null to clear.
     * @param listener Listener to be called, or null to disable updates.
     */
    fun setOfflineBypassListener(@Suppress("UNUSED_PARAMETER") listener: IOfflineBypassListener?) {}

    /** Current offline-bypass status. */
    fun getOfflineBypassStatus(): OfflineBypassStatus =
        OfflineBypassStatus(false, false, true, true, true, OfflineBypassTrigger.QUERY)

    /**
     * Shows a banner using automatic positioning for the given [position].
     */
    fun showBanner(position: BannerAutoPosition, onError: ((AdError) -> Unit)? = null)

    /**
     * Shows a banner at the given explicit [positions] (portrait/landscape).
     */
    fun showBanner(positions: BannerPositions, onError: ((AdError) -> Unit)? = null)

    /**
     * Hides the banner.
     */
    fun hideBanner()

    /**
     * Destroys the banner and releases resources.
     */
    fun destroyBanner()

    /**
     * Returns the current displayed banner size if a banner is visible.
     * @return The banner size, or null if no banner is displayed.
     */
    fun getDisplayedBannerSize(): BannerAdSize?

    /**
     * Shows a banner for the given placement in an explicit frame.
     *
     * @param placementId The placement ID for this banner.
     * @param frame Explicit x/y/width/height frame for the banner.
     */
    fun showBanner(placementId: String, frame: HostedBannerFrame, onError: ((AdError) -> Unit)? = null)

    /**
     * Shows a banner for the given placement inside [container].
     *
     * @param placementId The placement ID for this banner.
     * @param container The host-supplied ViewGroup to add the banner view into.
     */
    fun showBanner(placementId: String, container: ViewGroup, onError: ((AdError) -> Unit)? = null)

    /**
     * Hides the banner for the given [placementId].
     */
    fun hideBanner(placementId: String)

    /**
     * Destroys the banner for the given [placementId] and releases resources.
     */
    fun destroyBanner(placementId: String)

    /**
     * Returns the current displayed banner size for the given [placementId],
     * or null if no banner is currently displayed for that ID.
     */
    fun getDisplayedBannerSize(placementId: String): BannerAdSize?

    fun startCachingVideoAds()
    /**
     * Like startCachingVideoAds, it takes no arguments and returns nothing, so callers get no
     * signal of success or failure from it.
     */
    fun showDebugView()

    /**
     * A read-only list. Every use site of this member raises a deprecation warning, and readiness
     * is instead asked per placement through the fill checks further down.
     */
    @Deprecated("Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type API (checkRewardedAdFill) instead.")
    val interstitialAdUnitIds: List<String>

    /**
     * Answers for one ad unit ID, whereas checkInterstitialAdFill answers for a placement. Code
     * moving off this method has to map its ad-unit IDs to placement IDs.
     */
    @Deprecated("Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type API (checkRewardedAdFill) instead.")
    fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean

    /**
     * Returns the prioritized list of interstitial ads.
     * @return A list of WildAdInfo objects.
     */
    @Deprecated("Per-ad-unit APIs are being retired; the SDK already picks the highest-revenue ready ad unit when you show. Reading this list also reports a cache-miss and asks the cache to load, so polling it perturbs the load sequence. Use checkRewardedAdFill for readiness instead.")
    val prioritizedInterstitialAds: List<WildAdInfo>

    /**
     * Returns the prioritized list of rewarded ads.
     * @return A list of WildAdInfo objects.
     */
    @Deprecated("Per-ad-unit APIs are being retired; the SDK already picks the highest-revenue ready ad unit when you show. Reading this list also reports a cache-miss and asks the cache to load, so polling it perturbs the load sequence. Use checkRewardedAdFill for readiness instead.")
    val prioritizedRewardedAds: List<WildAdInfo>

    /**
     * The rewarded counterpart of isInterstitialAdUnitLoaded. It is keyed by ad unit, while
     * checkRewardedAdFill is keyed by placement.
     */
    @Deprecated("Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type API (checkRewardedAdFill) instead.")
    fun isRewardedAdUnitLoaded(adUnitId: String): Boolean

    /**
     * A read-only list, deprecated like interstitialAdUnitIds, so every read of it raises a
     * deprecation warning at the call site.
     */
    @Deprecated("Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type API (checkRewardedAdFill) instead.")
    val rewardedAdUnitIds: List<String>

    /**
     * Returns true when a cached ad meets the given revenue floor.
     *
     * @param minRevenue Minimum acceptable revenue, or `null` for no floor.
     */
    fun hasHighValueAdCached(minRevenue: Double? = null): Boolean

    /**
     * Checks whether an interstitial fill is available for [placementId].
     */
    fun checkInterstitialAdFill(placementId: String?): Boolean

    /**
     * Checks whether a rewarded fill is available for [placementId].
     */
    fun checkRewardedAdFill(placementId: String?): Boolean

    /**
     * Creates an ad opportunity for the given ad type and placement and returns its ID.
     */
    fun createAdOpportunity(
        adType: AdType,
        placementId: String?,
        customParams: Map<String, String>? = null
    ): String

    /**
     * Keyed only by placementId, unlike the show calls, which also take an opportunity ID and
     * callbacks. The Boolean is its only result.
     */
    fun evaluateShowRewardedButtonOpportunity(placementId: String?): Boolean
    /**
     * Takes only placementId and returns nothing, so the caller gets no confirmation that the
     * event was recorded.
     */
    fun reportRewardedButtonAnalytics(placementId: String?)
    /**
     * Here opportunityId is a String, the same type createAdOpportunity returns, while the show
     * methods take a UUID. The adType and placementId are passed again rather than looked up from
     * the opportunity. errorReason is free text, so the type enforces no fixed set of reasons.
     */
    fun logOpportunityFailed(opportunityId: String?, adType: AdType, placementId: String?, errorReason: String?)

    /**
     * Shows an interstitial ad for [placementId] under the given [opportunityId].
     *
     * @param maxWaitMs Maximum time (ms) to wait for the ad.
     */
    fun showInterstitialAd(
        placementId: String,
        opportunityId: UUID?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((AdOpportunityData, AdError?) -> Unit)?,
        customParams: Map<String, String> = emptyMap(),
        maxWaitMs: Long = 0L,
        onAdCompleted: ((AdOpportunityData, AdError?) -> Unit)? = null
    )

    /**
     * Shows a rewarded ad for [placementId] under the given [opportunityId].
     *
     * @param maxWaitMs Maximum time (ms) to wait for the ad.
     */
    fun showRewardedAd(
        placementId: String,
        opportunityId: UUID?,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((AdOpportunityData, AdError?) -> Unit)?,
        customParams: Map<String, String> = emptyMap(),
        maxWaitMs: Long = 0L,
        onAdCompleted: ((AdOpportunityData, AdError?) -> Unit)? = null
    )

    /**
     * Takes one CustomAdImpression rather than a placement or opportunity ID, so that object alone
     * must carry whatever identifies and describes the impression.
     */
    fun logCustomImpression(impression: CustomAdImpression)

    /**
     * Tracks an app event.
     *
     * @param eventName The name of the event.
     * @param params Additional parameters for the event.
     */
    fun trackAppEvent(
        eventName: String,
        params: Map<String, String> = emptyMap()
    )

    /**
     * Sets configuration parameters to be included in the ad request payload.
     * These stored parameters will override any other values for the same keys
     * that are already present in the ad request payload.
     * The parameters remain active until removed or cleared.
     *
     * @param params A map containing key-value pairs (String to String) to add to the payload.
     *               Example: mapOf("custom_user_id" to "user123", "level" to "5")
     */
    fun setConfigParams(params: Map<String, String>)

    /**
     * Sets custom event parameters that should be sent with ad-related analytics events.
     * These stored parameters will override any other values for the same keys
     * that are already present in the custom event parameters.
     * The parameters remain active until cleared.
     *
     * @param params A map containing key-value pairs (String to String) to add to analytics events.
     *               Example: mapOf("user_type" to "premium", "session_id" to "abc123")
     */
    fun setCustomEventParams(params: Map<String, String>)

    /**
     * Removes config parameters from the ad request payload by their keys.
     * If a key doesn't exist in the stored config params, it will be ignored.
     *
     * @param keys A set of parameter keys to remove from the config payload.
     */
    fun removeConfigParams(keys: Set<String>)

    /**
     * Removes custom event parameters by their keys.
     * If a key doesn't exist in the stored custom event params, it will be ignored.
     *
     * @param keys A set of parameter keys to remove from the custom event params.
     */
    fun removeCustomEventParams(keys: Set<String>)

    /**
     * Sets the keys that should not be tracked when applying custom event parameters.
     * Any parameter keys included in this set will be excluded from analytics events,
     * even if they are present in the custom event params.
     *
     * @param keys A set of parameter keys to exclude from tracking.
     *             Example: setOf("temp_id", "session_token", "user_secret")
     */
    fun setExcludedEventParams(keys: Set<String>)

    /**
     * Sets the list of creative IDs to be used for ad requests.
     *
     * @param ids A list of creative IDs to pass along with ad requests.
     */
    fun setCreativeIds(ids: List<String>)

    /**
     * Clears all custom event parameters.
     */
    fun clearCustomEventParams()

    /**
     * Clears all excluded event parameters.
     */
    fun clearExcludedEventParams()

    /**
     * Checks if max impressions per day is enabled for the placement.
     * @param placementId Valid placement ID
     * @param adType The ad type to check (e.g., AdType.INTERSTITIAL_ADS, AdType.REWARDED_ADS)
     * @return true if the input placement has max impressions per day enabled, false otherwise.
     */
    fun isMaxImpressionsPerDayEnabled(placementId: String?, adType: AdType): Boolean

    /**
     * Gets the number of seconds until the impression count resets.
     * @param placementId Valid placement ID
     */
    fun getSecondsToResetImpressionCount(placementId: String?): Int

    /**
     * Gets the maximum views for a specific placement and ad type.
     * @param placementId Valid placement ID
     * @param adType The ad type (e.g., AdType.INTERSTITIAL_ADS, AdType.REWARDED_ADS)
     */
    fun getMaxViews(placementId: String?, adType: AdType): Int

    /**
     * Gets the remaining views for a specific placement and ad type.
     * @param placementId Valid placement ID
     * @param adType The ad type (e.g., AdType.INTERSTITIAL_ADS, AdType.REWARDED_ADS)
     */
    fun getRemainingViews(placementId: String?, adType: AdType): Int

    /**
     * Whether a full-screen ad is currently visible (interstitial or rewarded).
     */
    fun isShowingFullScreenAd(): Boolean

    /**
     * @property metadata The metadata object to be used for attaching metadata to ad requests.
     * Setting this to a non-null object sets that metadata object as the SDK's current metadata object. Clearing the metadata object can be done by setting this to null.
     * The metadata object, if not null, will be attached to all future ad requests.
     * Getting this property will return the SDK's current metadata object, or null if not currently set.
     */
    var metadata: IWildAdsMetadata?
}
