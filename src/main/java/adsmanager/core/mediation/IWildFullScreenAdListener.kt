/*
 * Receives one full-screen ad's callbacks, from load through display, paid impression, click,
 * reward and close. Creative blocks and expired-ad reloads have empty defaults, so implementers
 * may skip them.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdError

/** Events of one full-screen ad, from load to close. */
interface IWildFullScreenAdListener {
    fun onAdLoaded(adInfo: WildAdInfo)
    fun onAdDisplayed(adInfo: WildAdInfo, paidImpressionPending: Boolean)
    fun onAdImpressionPaid(adInfo: WildAdInfo)
    fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo)
    fun onAdClicked(adInfo: WildAdInfo)
    fun onAdClosed(adInfo: WildAdInfo)
    fun onAdRewarded(adInfo: WildAdInfo)
    fun onCreativeBlocked(block: CreativeBlock, adInfo: WildAdInfo?) {}
    fun onExpiredAdReloaded(reload: ExpiredAdReload) {}
}
