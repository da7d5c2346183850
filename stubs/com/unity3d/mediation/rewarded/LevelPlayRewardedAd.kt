// Stand-in for LevelPlay's rewarded ad (com.unity3d.mediation.rewarded), see ../LevelPlay.kt.
package com.unity3d.mediation.rewarded

import android.app.Activity
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayFullScreenAd

class LevelPlayRewardedAd(adUnitId: String, config: Config = Config.Builder().build()) :
    LevelPlayFullScreenAd(adUnitId, "rewarded_video", config.bidFloor) {
    private var listener: LevelPlayRewardedAdListener? = null

    fun setListener(listener: LevelPlayRewardedAdListener) { this.listener = listener }
    fun loadAd() = load({ listener?.onAdLoaded(it) }, { listener?.onAdLoadFailed(it) })
    fun showAd(activity: Activity, placementName: String? = null) = show(activity, placementName, listener?.let { l ->
        object : Callbacks {
            override fun displayed(info: LevelPlayAdInfo) = l.onAdDisplayed(info)
            override fun displayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) = l.onAdDisplayFailed(error, info)
            override fun rewarded(info: LevelPlayAdInfo) = l.onAdRewarded(LevelPlayReward(), info)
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

/**
 * This stub's reward carries no name or amount, unlike LevelPlay's LevelPlayReward, which gives
 * the reward name and amount set for the placement.
 */
class LevelPlayReward

interface LevelPlayRewardedAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {}
    fun onAdDisplayed(adInfo: LevelPlayAdInfo)
    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
    fun onAdClicked(adInfo: LevelPlayAdInfo) {}
    fun onAdClosed(adInfo: LevelPlayAdInfo) {}
    fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo)
}
