/*
 * A test mediation adapter whose behaviour comes entirely from the test mediation config.
 * initialize runs internalInitialize through ReliableExecutor. internalInitialize reports the
 * start, then checks the memory limit, waits for an optional delay and may fail on purpose before
 * it reports success. The create methods turn the banner, interstitial and rewarded ad-unit maps
 * of the same config into adapters that all share the one activity.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.ReliableExecutor
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter

import android.app.Activity

import kotlinx.coroutines.delay

/**
 * Test mediation adapter driven by the test mediation config.
 */
class WildMediationAdapter  (
    private val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val adsAnalytics: IAnalyticsReporter,
    private val activity: Activity
) : IWildMediationAdapter {
    override val id = MediationId.TEST_MEDIATION
    override val version = "1.0.0-test"

    /**
     * A null testMediationConfig falls back to WildMediationConfig.DEFAULT, so every later call
     * reads a non-null config.
     */
    private val config = adsConfig.testMediationConfig ?: WildMediationConfig.DEFAULT

    override suspend fun initialize() {
        // The retryCondition predicate asks for another attempt only for the two error types that
        // internalInitialize throws on purpose.
        ReliableExecutor.execute(
            operationName = "Mediation",
            block = { internalInitialize() },
            retryCondition = { error, _ ->
                error is AdError.FailedToInitializeMediation || error is AdError.MemoryLimitReached
            }
        )
    }

    suspend fun internalInitialize() {
        adsAnalytics.mediationInitializationStart(id.toString(), version)
        // This start time is passed to both the fail and success reports, so each report measures
        // from the same point, taken after the start event.
        val startTime =  System.currentTimeMillis()

        // The memory check runs before the delay, so a device already at its limit fails at once
        // without waiting.
        if(memoryMonitor.isMemoryLimitInitReached()){
            val memoryLimitException = AdError.MemoryLimitReached()
            adsAnalytics.mediationInitializationFail(id.toString(), version, startTime, memoryLimitException)
            throw memoryLimitException
        }

        if(config.shouldDelayInitWithFallback()){
            delay(config.initDelayMsWithFallback())
        }

        // The forced failure is checked after the delay, so a config that both delays and fails
        // still spends the full delay first.
        if(config.shouldFailInitWithFallback()){
            val exc = AdError.FailedToInitializeMediation("Test mediation configured to fail initialization")
            adsAnalytics.mediationInitializationFail(id.toString(), version, startTime, exc)
            throw exc
        }
        adsAnalytics.mediationInitializationSuccess(id.toString(), version, startTime)
    }

    override fun createBannerAd(): IWildBannerAd? {
        // Only the first value in the map's iteration order becomes the banner; an empty map gives
        // null.
        val bannerConfig = config.bannerAdUnitsWithFallback().values.firstOrNull() ?: return null
        return WildBannerAdapter(
            adUnitId = bannerConfig.adUnitId,
            wildAdUnitConfig = bannerConfig,
            activity = activity
        )
    }

    override fun createInterstitialAds(): MutableList<IWildFullScreenAd> {
        return config
            .interstitialAdUnitsWithFallback()
            .values
            .map {
                // Each interstitial unit gets its own WildInterstitialAd. AdUnitConfig carries
                // only the unit id, while adUnitDetails keeps the full unit config.
                WildInterstitialAdapter(
                    adUnitConfig = AdUnitConfig(it.adUnitId),
                    adUnitDetails = it,
                    ad = WildInterstitialAd(it),
                    activity = activity
                )
            }.toMutableList()
    }

    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd? {
        // An id that is not a key of the interstitial map gives null.
        val unitConfig = config.interstitialAdUnitsWithFallback()[adUnitId] ?: return null
        return WildInterstitialAdapter(
            adUnitConfig = AdUnitConfig(unitConfig.adUnitId),
            adUnitDetails = unitConfig,
            ad = WildInterstitialAd(unitConfig),
            activity = activity
        )
    }

    override  fun createRewardedAds(): MutableList<IWildFullScreenAd> {
        return config
            .rewardedAdUnitsWithFallback()
            .values
            .map {
                // This builds the rewarded units the same way as the interstitials, one
                // WildRewardedAd per config entry.
                WildRewardedAdapter(
                    adUnitConfig = AdUnitConfig(it.adUnitId),
                    adUnitDetails = it,
                    ad = WildRewardedAd(it),
                    activity = activity
                )
            }.toMutableList()
    }

    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd? {
        // As with interstitials, an id missing from the rewarded map gives null.
        val unitConfig = config.rewardedAdUnitsWithFallback()[adUnitId] ?: return null
        return WildRewardedAdapter(
            adUnitConfig = AdUnitConfig(unitConfig.adUnitId),
            adUnitDetails = unitConfig,
            ad = WildRewardedAd(unitConfig),
            activity = activity
        )
    }



}
