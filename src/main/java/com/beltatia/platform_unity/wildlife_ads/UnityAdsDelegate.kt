/*
 * Receives ad lifecycle events through IAdsDelegate and forwards each one to an optional callback
 * object, flattening rich Kotlin types into primitives, strings and arrays on the way. Enums
 * become fixed integer codes, maps become parallel key and value arrays, lists of ad info become
 * newline-separated, pipe-delimited text, and nullable floors and messages get defaults. Every
 * event method logs first, then calls its callback only if one was supplied, so a null callback
 * drops that event without error. evaluateDisplayAttempt is the only two-way call, turning the
 * callback's answer back into a DenialReason. No mutable state is kept, and all conversion lives
 * in pure companion helpers.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.DenialReason
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.WildLogger

/**
 * Each constructor argument serves exactly one event kind and may be null; only
 * highValueAdCachedCallback has a default, so the class can be built from the first twelve
 * arguments alone.
 */
class UnityAdsDelegate(
    private val adCachedCallback: IAdsDelegateCallbacks.AdCachedCallback?,
    private val adClickedCallback: IAdsDelegateCallbacks.AdClickedCallback?,
    private val adClosedCallback: IAdsDelegateCallbacks.AdClosedCallback?,
    private val adDisplayedCallback: IAdsDelegateCallbacks.AdDisplayedCallback?,
    private val adDisplayFailedCallback: IAdsDelegateCallbacks.AdDisplayFailedCallback?,
    private val adRewardedCallback: IAdsDelegateCallbacks.AdRewardedCallback?,
    private val adImpressionCallback: IAdsDelegateCallbacks.AdImpressionCallback?,
    private val bannerAdLoadedCallback: IAdsDelegateCallbacks.BannerAdLoadedCallback?,
    private val bannerAdFailedToLoadCallback: IAdsDelegateCallbacks.BannerAdFailedToLoadCallback?,
    private val bannerAdShownCallback: IAdsDelegateCallbacks.BannerAdShownCallback?,
    private val bannerAdResizedCallback: IAdsDelegateCallbacks.BannerAdResizedCallback?,
    private val evaluateDisplayAttemptCallback: IAdsDelegateCallbacks.EvaluateDisplayAttemptCallback?,
    private val highValueAdCachedCallback: IAdsDelegateCallbacks.HighValueAdCachedCallback? = null
) : IAdsDelegate {

    /**
     * The receiver reads these twelve arguments by position, and highValueAdCached, adImpression
     * and the banner events open with the same layout, so the order must change in all of them
     * together.
     */
    override fun adCached(adInfo: WildAdInfo) {
        // Logging happens before the callback null check, so events are traced even when no
        // receiver was supplied.
        WildLogger.log("[Bridge] adCached ad_type=${adInfo.adType} mediation=${adInfo.mediationId}", LogLevel.DEBUG)
        
        // Convert Map to arrays
        val keys = adInfo.internalParams.keys.toTypedArray()
        // Keys and values come from the same unchanged map, so index i of one array pairs with
        // index i of the other; an empty map yields two empty arrays.
        val values = adInfo.internalParams.values.toTypedArray()

        // Map enums using helper
        adCachedCallback?.onAdCached(
            mapMediationIdToInt(adInfo.mediationId),
            adInfo.bidFloor ?: 0.0,
            adInfo.adNetworkName,
            mapAdNetworkToInt(adInfo.adNetwork),
            adInfo.revenue,
            adInfo.precision,
            adInfo.adUnitId,
            keys,
            values,
            mapAdTypeToInt(adInfo.adType),
            mapServedAdTypeToInt(adInfo.servedAdType),
            adInfo.creativeId
        )
    }

    /**
     * Sends exactly the adCached layout to a separate callback, so one decoder can handle both;
     * this callback is skipped when it was left at its null default.
     */
    override fun highValueAdCached(adInfo: WildAdInfo) {
        WildLogger.log("[Bridge] highValueAdCached ad_type=${adInfo.adType} mediation=${adInfo.mediationId}", LogLevel.DEBUG)
        highValueAdCachedCallback?.onHighValueAdCached(
            mapMediationIdToInt(adInfo.mediationId),
            adInfo.bidFloor ?: 0.0,
            adInfo.adNetworkName,
            mapAdNetworkToInt(adInfo.adNetwork),
            adInfo.revenue,
            adInfo.precision,
            adInfo.adUnitId,
            adInfo.internalParams.keys.toTypedArray(),
            adInfo.internalParams.values.toTypedArray(),
            mapAdTypeToInt(adInfo.adType),
            mapServedAdTypeToInt(adInfo.servedAdType),
            adInfo.creativeId
        )
    }

    /**
     * Opportunity events send a placement-level payload: the placement's ad type rather than the
     * served one, the strategy's enum name, and three serialized lists of cached interstitial,
     * cached rewarded and displayed ad infos. adDisplayed, adRewarded and adClosed send the
     * identical nine arguments, and adDisplayFailed prepends an error code and message.
     */
    override fun adClicked(opportunityData: AdOpportunityData) {
        WildLogger.log("[Bridge] adClicked placement=${opportunityData.placementId}", LogLevel.DEBUG)
        adClickedCallback?.onAdClicked(
            mapMediationIdToInt(opportunityData.mediationId),
            opportunityData.revenue,
            opportunityData.placementId,
            mapAdTypeToInt(opportunityData.placementAdType),
            opportunityData.opportunityId,
            serializeStrategy(opportunityData),
            serializeWildAdInfoList(opportunityData.cachedInterstitialAdInfos),
            serializeWildAdInfoList(opportunityData.cachedRewardedAdInfos),
            serializeWildAdInfoList(opportunityData.displayedAdInfos)
        )
    }

    /**
     * Same nine-argument layout as adClicked, so a change to the opportunity payload has to be
     * made in all five opportunity methods.
     */
    override fun adDisplayed(opportunityData: AdOpportunityData) {
        WildLogger.log("[Bridge] adDisplayed placement=${opportunityData.placementId}", LogLevel.DEBUG)
        adDisplayedCallback?.onAdDisplayed(
            mapMediationIdToInt(opportunityData.mediationId),
            opportunityData.revenue,
            opportunityData.placementId,
            mapAdTypeToInt(opportunityData.placementAdType),
            opportunityData.opportunityId,
            serializeStrategy(opportunityData),
            serializeWildAdInfoList(opportunityData.cachedInterstitialAdInfos),
            serializeWildAdInfoList(opportunityData.cachedRewardedAdInfos),
            serializeWildAdInfoList(opportunityData.displayedAdInfos)
        )
    }

    /**
     * The error code and message come before the usual opportunity payload; a null message is sent
     * as an empty string, so the receiver always gets a non-null value.
     */
    override fun adDisplayFailed(error: AdError, opportunityData: AdOpportunityData) {
        WildLogger.log("[Bridge] adDisplayFailed placement=${opportunityData.placementId} reason=${error.message}", LogLevel.DEBUG)
        adDisplayFailedCallback?.onAdDisplayFailed(
            mapAdErrorToCode(error),
            error.message ?: "",
            mapMediationIdToInt(opportunityData.mediationId),
            opportunityData.revenue,
            opportunityData.placementId,
            mapAdTypeToInt(opportunityData.placementAdType),
            opportunityData.opportunityId,
            serializeStrategy(opportunityData),
            serializeWildAdInfoList(opportunityData.cachedInterstitialAdInfos),
            serializeWildAdInfoList(opportunityData.cachedRewardedAdInfos),
            serializeWildAdInfoList(opportunityData.displayedAdInfos)
        )
    }

    override fun adRewarded(opportunityData: AdOpportunityData) {
        WildLogger.log("[Bridge] adRewarded placement=${opportunityData.placementId}", LogLevel.DEBUG)
        adRewardedCallback?.onAdRewarded(
            mapMediationIdToInt(opportunityData.mediationId),
            opportunityData.revenue,
            opportunityData.placementId,
            mapAdTypeToInt(opportunityData.placementAdType),
            opportunityData.opportunityId,
            serializeStrategy(opportunityData),
            serializeWildAdInfoList(opportunityData.cachedInterstitialAdInfos),
            serializeWildAdInfoList(opportunityData.cachedRewardedAdInfos),
            serializeWildAdInfoList(opportunityData.displayedAdInfos)
        )
    }

    override fun adClosed(opportunityData: AdOpportunityData) {
        WildLogger.log("[Bridge] adClosed placement=${opportunityData.placementId}", LogLevel.DEBUG)
        adClosedCallback?.onAdClosed(
            mapMediationIdToInt(opportunityData.mediationId),
            opportunityData.revenue,
            opportunityData.placementId,
            mapAdTypeToInt(opportunityData.placementAdType),
            opportunityData.opportunityId,
            serializeStrategy(opportunityData),
            serializeWildAdInfoList(opportunityData.cachedInterstitialAdInfos),
            serializeWildAdInfoList(opportunityData.cachedRewardedAdInfos),
            serializeWildAdInfoList(opportunityData.displayedAdInfos)
        )
    }

    /**
     * Uses the adCached layout with the placementId appended as a thirteenth argument, which the
     * cached events do not carry.
     */
    override fun adImpression(adInfo: WildAdInfo, placementId: String) {
        WildLogger.log("[Bridge] adImpression ad_type=${adInfo.adType} placement=$placementId", LogLevel.DEBUG)
        
        // Convert Map to arrays
        val keys = adInfo.internalParams.keys.toTypedArray()
        val values = adInfo.internalParams.values.toTypedArray()

        adImpressionCallback?.onAdImpression(
            mapMediationIdToInt(adInfo.mediationId),
            adInfo.bidFloor ?: 0.0, // Handle nullable Double
            adInfo.adNetworkName,
            mapAdNetworkToInt(adInfo.adNetwork),
            adInfo.revenue,
            adInfo.precision,
            adInfo.adUnitId,
            keys,
            values,
            mapAdTypeToInt(adInfo.adType),
            mapServedAdTypeToInt(adInfo.servedAdType),
            adInfo.creativeId,
            placementId
        )
    }

    /**
     * Banner events send the twelve ad-info arguments, then the placement, then twelve size values
     * in fixed groups: creative width, height, widthPx, heightPx; displayed in the same order;
     * then offset x, y, xPx, yPx. bannerAdShown and bannerAdResized use this exact layout, so all
     * three must change together.
     */
    override fun bannerAdLoaded(adInfo: WildAdInfo, placementId: String, size: BannerAdSize) {
        // This log shows the creative size, whereas the shown and resized logs show the displayed
        // size.
        WildLogger.log("[Bridge] bannerAdLoaded placement=$placementId creative_width=${size.creative.width} creative_height=${size.creative.height}", LogLevel.DEBUG)
        val internalParamsKeys = adInfo.internalParams.keys.toTypedArray()
        val internalParamsValues = adInfo.internalParams.values.toTypedArray()

        bannerAdLoadedCallback?.onBannerAdLoaded(
            mapMediationIdToInt(adInfo.mediationId),
            adInfo.bidFloor ?: 0.0,
            adInfo.adNetworkName,
            mapAdNetworkToInt(adInfo.adNetwork),
            adInfo.revenue,
            adInfo.precision,
            adInfo.adUnitId,
            internalParamsKeys,
            internalParamsValues,
            mapAdTypeToInt(adInfo.adType),
            mapServedAdTypeToInt(adInfo.servedAdType),
            adInfo.creativeId,
            placementId,
            size.creative.width,
            size.creative.height,
            size.creative.widthPx,
            size.creative.heightPx,
            size.displayed.width,
            size.displayed.height,
            size.displayed.widthPx,
            size.displayed.heightPx,
            size.offset.x,
            size.offset.y,
            size.offset.xPx,
            size.offset.yPx
        )
    }

    /**
     * The interface supplies no ad info for a failed load, so only the error code, message and
     * placement are sent; a null message becomes an empty string.
     */
    override fun bannerAdFailedToLoad(error: AdError, placementId: String) {
        WildLogger.log("[Bridge] bannerAdFailedToLoad placement=$placementId reason=${error.message}", LogLevel.DEBUG)
        bannerAdFailedToLoadCallback?.onBannerAdFailedToLoad(
            mapAdErrorToCode(error),
            error.message ?: "",
            placementId
        )
    }

    /**
     * Same layout as bannerAdLoaded; only the target callback differs.
     */
    override fun bannerAdShown(adInfo: WildAdInfo, placementId: String, size: BannerAdSize) {
        WildLogger.log("[Bridge] bannerAdShown placement=$placementId width=${size.displayed.width} height=${size.displayed.height}", LogLevel.DEBUG)
        val internalParamsKeys = adInfo.internalParams.keys.toTypedArray()
        val internalParamsValues = adInfo.internalParams.values.toTypedArray()

        bannerAdShownCallback?.onBannerAdShown(
            mapMediationIdToInt(adInfo.mediationId),
            adInfo.bidFloor ?: 0.0,
            adInfo.adNetworkName,
            mapAdNetworkToInt(adInfo.adNetwork),
            adInfo.revenue,
            adInfo.precision,
            adInfo.adUnitId,
            internalParamsKeys,
            internalParamsValues,
            mapAdTypeToInt(adInfo.adType),
            mapServedAdTypeToInt(adInfo.servedAdType),
            adInfo.creativeId,
            placementId,
            size.creative.width,
            size.creative.height,
            size.creative.widthPx,
            size.creative.heightPx,
            size.displayed.width,
            size.displayed.height,
            size.displayed.widthPx,
            size.displayed.heightPx,
            size.offset.x,
            size.offset.y,
            size.offset.xPx,
            size.offset.yPx
        )
    }

    /**
     * Same layout as bannerAdLoaded; the receiver gets all three size groups again in full rather
     * than only the values that changed.
     */
    override fun bannerAdResized(adInfo: WildAdInfo, placementId: String, size: BannerAdSize) {
        WildLogger.log("[Bridge] bannerAdResized placement=$placementId width=${size.displayed.width} height=${size.displayed.height}", LogLevel.DEBUG)
        val internalParamsKeys = adInfo.internalParams.keys.toTypedArray()
        val internalParamsValues = adInfo.internalParams.values.toTypedArray()

        bannerAdResizedCallback?.onBannerAdResized(
            mapMediationIdToInt(adInfo.mediationId),
            adInfo.bidFloor ?: 0.0,
            adInfo.adNetworkName,
            mapAdNetworkToInt(adInfo.adNetwork),
            adInfo.revenue,
            adInfo.precision,
            adInfo.adUnitId,
            internalParamsKeys,
            internalParamsValues,
            mapAdTypeToInt(adInfo.adType),
            mapServedAdTypeToInt(adInfo.servedAdType),
            adInfo.creativeId,
            placementId,
            size.creative.width,
            size.creative.height,
            size.creative.widthPx,
            size.creative.heightPx,
            size.displayed.width,
            size.displayed.height,
            size.displayed.widthPx,
            size.displayed.heightPx,
            size.offset.x,
            size.offset.y,
            size.offset.xPx,
            size.offset.yPx
        )
    }

    /**
     * A null return means the display is allowed. With no callback registered, every attempt is
     * allowed and a warning is logged each time. Otherwise, for a rewarded ad the callback
     * receives ad type 0 and the placement id; a null answer allows the ad, and any other answer
     * becomes the denial reason.
     */
    override suspend fun evaluateDisplayAttempt(adType: AdType, placementId: String): DenialReason? {
        WildLogger.log("[Bridge] evaluateDisplayAttempt ad_type=$adType placement=$placementId", LogLevel.DEBUG)
        // The callback is a private val, so it is smart-cast to non-null after this check and the
        // call below needs no safe call.
        if (evaluateDisplayAttemptCallback == null) {
            WildLogger.log("[Bridge] evaluateDisplayAttemptCallback is null, allowing display by default", LogLevel.WARNING)
            return null
        }
        val deniedReason = evaluateDisplayAttemptCallback.evaluateDisplayAttempt(
            mapAdTypeToInt(adType),
            placementId
        )

        WildLogger.log("[Bridge] evaluateDisplayAttempt allowed=${deniedReason == null}", LogLevel.DEBUG)
        // The let block runs only for a non-null answer, so null passes through unchanged as
        // permission to display.
        return deniedReason?.let { DenialReason(it) }
    }

    companion object {
        /**
         * These codes are the values the receiver decodes; the when has no else branch, so adding
         * an AdType constant fails compilation until it is given a code here.
         */
        private fun mapAdTypeToInt(adType: AdType): Int = when (adType) {
            AdType.REWARDED -> 0
            AdType.INTERSTITIAL -> 1
            AdType.BANNER -> 2
        }

        /**
         * Non-null values reuse mapAdTypeToInt so both mappings stay in step, and null becomes -1:
         * INTERSTITIAL gives 1, null gives -1.
         */
        private fun mapServedAdTypeToInt(adType: AdType?): Int = when (adType) {
            AdType.REWARDED -> mapAdTypeToInt(AdType.REWARDED)
            AdType.INTERSTITIAL -> mapAdTypeToInt(AdType.INTERSTITIAL)
            AdType.BANNER -> mapAdTypeToInt(AdType.BANNER)
            null -> -1
        }
        /**
         * This mapping is exhaustive with no else branch, so a new MediationId constant must be
         * given a code here; the numbers are not consecutive, so the enum ordinal cannot stand in
         * for them.
         */
        private fun mapMediationIdToInt(mediationId: MediationId): Int = when (mediationId) {
            MediationId.LEVEL_PLAY -> 0
            MediationId.MAX -> 1
            MediationId.TEST_MEDIATION -> 3
            MediationId.HEADLESS -> 4
            MediationId.NONE -> 5
        }
        // Unlisted errors map to 99
        private fun mapAdErrorToCode(error: AdError): Int = when (error) {
            is AdError.DisabledPlacement -> 0
            is AdError.AdNotReady -> 1
            is AdError.AdPresentationFailed -> 3
            is AdError.DailyLimitReached -> 5
            is AdError.BreaksIntervalRule -> 6
            is AdError.BreaksPayingUserRule -> 7
            is AdError.BreaksFirstSessionRule -> 8
            is AdError.MemoryLimitReached -> 9
            is AdError.MediationNotInitialized -> 10
            is AdError.ConfigNotReady -> 11
            is AdError.LoadCanceled -> 12
            is AdError.FailedToLoad -> 13
            is AdError.FailedToInitializeMediation -> 14
            is AdError.NotEnoughTimeInBackground -> 15
            is AdError.IncompatibleConfig -> 16
            is AdError.EvaluateDisplayFailed -> 17
            is AdError.MediationNoFill -> 18
            is AdError.AlreadyShowingAd -> 20
            is AdError.OpportunityFailed -> 21
            is AdError.InitializationSkipped -> 22
            else -> 99
        }

        /**
         * One code per AdNetwork constant, from 0 through 33 with UNKNOWN last; there is no else
         * branch, so a new constant needs a code here and in the receiver's table.
         */
        private fun mapAdNetworkToInt(adNetwork: AdNetwork): Int = when (adNetwork) {
            AdNetwork.AD_COLONY -> 0
            AdNetwork.AL_MEDIATION -> 1
            AdNetwork.APP_LOVIN -> 2
            AdNetwork.APPLOVIN_EXCHANGE -> 3
            AdNetwork.APS -> 4
            AdNetwork.BID_MACHINE -> 5
            AdNetwork.BIGO_ADS -> 6
            AdNetwork.CHART_BOOST -> 7
            AdNetwork.DIRECT_DEALS -> 8
            AdNetwork.DT_EXCHANGE -> 9
            AdNetwork.FACEBOOK -> 10
            AdNetwork.FYBER -> 11
            AdNetwork.ADMOB -> 12
            AdNetwork.HYPR_MX -> 13
            AdNetwork.IN_MOBI -> 14
            AdNetwork.IN_MOBI_NATIVE -> 15
            AdNetwork.IRON_SOURCE -> 16
            AdNetwork.LIFTOFF -> 17
            AdNetwork.MINTEGRAL -> 18
            AdNetwork.MOBILE_FUX -> 19
            AdNetwork.MOLOCO -> 20
            AdNetwork.OGURY -> 21
            AdNetwork.PANGLE -> 22
            AdNetwork.SCALEMONK -> 23
            AdNetwork.SMAAO -> 24
            AdNetwork.SUPER_AWESOME -> 25
            AdNetwork.TAP_JOY -> 26
            AdNetwork.TENCENT -> 27
            AdNetwork.UN -> 28
            AdNetwork.UNITY_ADS -> 29
            AdNetwork.VERVE -> 30
            AdNetwork.VUNGLE -> 31
            AdNetwork.YANDEX -> 32
            AdNetwork.UNKNOWN -> 33
        }
        /**
         * Each ad becomes one line of eight pipe-separated fields: mediation code, bidFloor,
         * network name, network code, revenue, precision, ad unit id and ad type code. Lines are
         * joined with newlines, and an empty list gives an empty string. bidFloor is not defaulted
         * here, so a missing floor appears as the text null, and servedAdType, creativeId and
         * internalParams are left out. A rewarded ad under MAX with floor 1.5 starts with 1|1.5|
         * and ends with |0.
         */
        private fun serializeWildAdInfoList(ads: List<WildAdInfo>): String {
            return ads.joinToString("\n") { ad ->
                "${mapMediationIdToInt(ad.mediationId)}|${ad.bidFloor}|${ad.adNetworkName}|${mapAdNetworkToInt(ad.adNetwork)}|${ad.revenue}|${ad.precision}|${ad.adUnitId}|${mapAdTypeToInt(ad.adType)}"
            }
        }
        /**
         * The strategy is sent as its enum constant name, so renaming a constant changes the text
         * the receiver sees.
         */
        private fun serializeStrategy(opportunityData: AdOpportunityData): String {
            return opportunityData.impressionStrategy.name
        }
    }
}
