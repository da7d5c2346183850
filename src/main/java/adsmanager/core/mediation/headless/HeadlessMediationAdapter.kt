/*
 * Stands in for a real ad mediation SDK: all behaviour comes from one WildMediationConfig chosen
 * at construction, either the test config from adsConfig or WildMediationConfig.DEFAULT.
 * initialize reports its start to analytics, may wait and may fail as configured, then reports the
 * outcome. The factory methods turn the configured banner, interstitial and rewarded ad-unit maps
 * into headless ad objects that all share the adapter's coroutine scope. Banners use only the
 * first configured banner unit. Full-screen ads are built either for every configured unit or for
 * one unit looked up by its id.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.BannerFormat
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * A mediation adapter for testing that doesn't depend on any real ad SDK.
 *
 * Its behaviour comes from the test mediation config of [WildAdsConfig], or
 * [WildMediationConfig.DEFAULT] when none is set.
 */
class HeadlessMediationAdapter(
    private val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val adsAnalytics: IAnalyticsReporter,
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : IWildMediationAdapter {

    override val id: MediationId = MediationId.HEADLESS
    override val version = "1.0.0-test"
    /**
     * Resolved once, so later changes to adsConfig do not reach this adapter; every method below
     * reads this value.
     */
    private val config: WildMediationConfig = adsConfig.testMediationConfig ?: WildMediationConfig.DEFAULT

    override suspend fun initialize() {
        adsAnalytics.mediationInitializationStart(id.toString(), version)
        // Captured after the start event but before any configured delay, so the start time passed
        // to the fail or success report comes before that delay.
        val startTime = System.currentTimeMillis()

        if (config.shouldDelayInitWithFallback()) {
            delay(config.initDelayMsWithFallback())
        }

        // The failure is reported to analytics before the error is thrown, so a caller that
        // catches it still gets the fail event; success is reported only when no failure is
        // configured.
        if (config.shouldFailInitWithFallback()) {
            val error = AdError.FailedToInitializeMediation("Test mediation configured to fail initialization")
            adsAnalytics.mediationInitializationFail(id.toString(), version, startTime, error)
            throw error
        }

        adsAnalytics.mediationInitializationSuccess(id.toString(), version, startTime)
    }

    /**
     * Returns at most one id, from the first entry of the banner map in its iteration order, or an
     * empty list when no banner unit is configured.
     */
    override fun getHostedBannerAdUnitIds(): List<String> =
        listOfNotNull(
            config.bannerAdUnitsWithFallback().values
                .firstOrNull()
                ?.adUnitId
        )

    /**
     * All three arguments are ignored; the banner always comes from the first configured banner
     * unit, the same one that getHostedBannerAdUnitIds reports.
     */
    override fun createBannerAd(adUnitId: String, format: BannerFormat?, adaptive: Boolean): IWildBannerAd? =
        createBannerAd()

    override fun createBannerAd(): IWildBannerAd? {
        // Returns null rather than throwing when the banner map is empty.
        val wildAdUnitConfig = config.bannerAdUnitsWithFallback().values.firstOrNull() ?: return null
        return HeadlessBannerAdapter(wildAdUnitConfig.adUnitId, wildAdUnitConfig, context, scope)
    }

    /**
     * Creates one ad per configured interstitial unit, in map order; an empty map yields an empty
     * list.
     */
    override fun createInterstitialAds(): List<IWildFullScreenAd> =
        config.interstitialAdUnitsWithFallback().values.map { wildAdUnitConfig ->
            HeadlessInterstitialAdapter(
                AdUnitConfig(wildAdUnitConfig.adUnitId),
                wildAdUnitConfig,
                scope
            )
        }.toMutableList()

    override fun createRewardedAds(): List<IWildFullScreenAd> =
        config.rewardedAdUnitsWithFallback().values.map { wildAdUnitConfig ->
            HeadlessRewardedAdapter(
                AdUnitConfig(wildAdUnitConfig.adUnitId),
                wildAdUnitConfig,
                scope
            )
        }.toMutableList()

    /**
     * adUnitId must be a key of the interstitial map, because for an absent key the !! below
     * throws NullPointerException.
     */
    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd {
        val wildAdUnitConfig = config.interstitialAdUnitsWithFallback()[adUnitId]

        return HeadlessInterstitialAdapter(
            AdUnitConfig(wildAdUnitConfig!!.adUnitId),
            wildAdUnitConfig,
            scope
        )
    }

    /**
     * Follows the same lookup rule as createInterstitialAd, but against the rewarded map.
     */
    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd {
        val wildAdUnitConfig = config.rewardedAdUnitsWithFallback()[adUnitId]

        return HeadlessRewardedAdapter(
            AdUnitConfig(wildAdUnitConfig!!.adUnitId),
            wildAdUnitConfig,
            scope
        )
    }
}
