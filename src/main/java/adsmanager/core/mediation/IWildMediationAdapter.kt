package adsmanager.core.mediation

import adsmanager.core.api.BannerFormat
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig

/** One mediation SDK: initializes it and builds its ads. */
interface IWildMediationAdapter {
    val id: MediationId
    val version: String
    suspend fun initialize()
    fun createBannerAd(): IWildBannerAd?
    /** A banner of the given unit for a hosted slot; by default the global banner. */
    fun createBannerAd(adUnitId: String, format: BannerFormat?, adaptive: Boolean): IWildBannerAd? = createBannerAd()
    fun createInterstitialAd(adUnitId: String): IWildFullScreenAd?
    fun createRewardedAd(adUnitId: String): IWildFullScreenAd?
    fun createInterstitialAds(): List<IWildFullScreenAd>
    fun createRewardedAds(): List<IWildFullScreenAd>
    fun onConfigurationChanged(newConfig: WildAdsConfig) {}
    fun onConsentChanged() {}
    fun trackAppEvent(eventName: String, params: Map<String, String>) {}
    /** Banner units hosted banners may use; none by default. */
    fun getHostedBannerAdUnitIds(): List<String> = emptyList()
}
