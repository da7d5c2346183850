/*
 * Serves MediationId.NONE with an adapter that has nothing behind it: initialize returns at once,
 * every single-ad factory returns null and every list factory an empty list, so callers have to
 * read null and empty as "no ads here" rather than as a failure.
 */
package adsmanager.core.mediation.none

import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter

/** Mediation NONE: initializes at once and has no ads. */
class NoAdsMediationAdapter : IWildMediationAdapter {
    override val id: MediationId = MediationId.NONE
    override val version: String = "none"
    override suspend fun initialize() = Unit
    override fun createBannerAd(): IWildBannerAd? = null
    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd? = null
    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd? = null
    override fun createInterstitialAds(): List<IWildFullScreenAd> = emptyList()
    override fun createRewardedAds(): List<IWildFullScreenAd> = emptyList()
}
