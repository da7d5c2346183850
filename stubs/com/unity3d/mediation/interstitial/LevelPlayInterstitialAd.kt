// Stand-in for LevelPlay's interstitial ad (com.unity3d.mediation.interstitial), see ../LevelPlay.kt.
package com.unity3d.mediation.interstitial

import android.app.Activity
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayFullScreenAd

class LevelPlayInterstitialAd(adUnitId: String, config: Config = Config.Builder().build()) :
    LevelPlayFullScreenAd(adUnitId, "interstitial", config.bidFloor) {
    private var listener: LevelPlayInterstitialAdListener? = null

    fun setListener(listener: LevelPlayInterstitialAdListener) { this.listener = listener }
    fun loadAd() = load({ listener?.onAdLoaded(it) }, { listener?.onAdLoadFailed(it) })
    fun showAd(activity: Activity, placementName: String? = null) = show(activity, placementName, listener?.let { l ->
        object : Callbacks {
            override fun displayed(info: LevelPlayAdInfo) = l.onAdDisplayed(info)
            override fun displayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) = l.onAdDisplayFailed(error, info)
            override fun rewarded(info: LevelPlayAdInfo) = Unit
            override fun closed(info: LevelPlayAdInfo) = l.onAdClosed(info)
        }
    })

    class Config private constructor(val bidFloor: Double?) {
        class Builder {
            private var bidFloor: Double? = null
            fun setBidFloor(bidFloor: Double) = apply { this.bidFloor = bidFloor }
            fun build() = Config(bidFloor)
        }
    }
}

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    /**
     * This stub never calls onAdInfoChanged or onAdClicked; LevelPlay calls them when the loaded
     * ad's info changes and when the user taps the ad.
     */
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {}
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo) {}
    fun onAdClosed(adInfo: LevelPlayAdInfo) {}
}
