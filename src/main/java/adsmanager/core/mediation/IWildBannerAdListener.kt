/*
 * Receives the callbacks of an IWildBannerAd. The main unit reports load, display, paid
 * impression, click and creative-block events. The floored unit has its own callbacks, and its
 * load failure also carries the bid floor.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdError

/** Events of a banner's main unit and of its optional floored unit. */
interface IWildBannerAdListener {
    fun onAdLoaded(adInfo: WildAdInfo)
    fun onAdLoadFailed(error: AdError)
    fun onAdDisplayed(adInfo: WildAdInfo, paidImpressionPending: Boolean)
    fun onAdImpressionPaid(adInfo: WildAdInfo)
    fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo)
    fun onAdClicked(adInfo: WildAdInfo)
    fun onCreativeBlocked(block: CreativeBlock)
    fun onFlooredAdLoaded(adInfo: WildAdInfo)
    fun onFlooredAdLoadFailed(error: AdError, bidFloor: Double)
    fun onFlooredAdDisplayed(adInfo: WildAdInfo)
    fun onFlooredCreativeBlocked(block: CreativeBlock)
}
