// Stand-in for LevelPlay's banner view (com.unity3d.mediation.banner), see ../LevelPlay.kt.
// A load fills once the SDK is initialized; the banner is displayed once loaded and on screen.
package com.unity3d.mediation.banner

import android.app.Activity
import android.widget.FrameLayout
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize

class LevelPlayBannerAdView(activity: Activity, val adUnitId: String, val config: Config) : FrameLayout(activity) {
    private var listener: LevelPlayBannerAdViewListener? = null
    private var loaded: LevelPlayAdInfo? = null
    private var displayed = false
    var autoRefreshPaused = false
        private set
    var destroyed = false
        private set

    fun setBannerListener(listener: LevelPlayBannerAdViewListener) { this.listener = listener }
    /**
     * Pausing and resuming only set the flag: this stub never refreshes a banner, while LevelPlay
     * reloads a shown banner at its refresh interval unless auto refresh is paused.
     */
    fun pauseAutoRefresh() { autoRefreshPaused = true }
    fun resumeAutoRefresh() { autoRefreshPaused = false }
    fun destroy() { destroyed = true; listener = null }

    fun loadAd() {
        LevelPlay.post {
            if (destroyed) return@post
            if (!LevelPlay.isInitialized) { listener?.onAdLoadFailed(LevelPlay.notInitialized()); return@post }
            val info = LevelPlay.fill(adUnitId, "banner", null, config.adSize)
            loaded = info
            displayed = false
            listener?.onAdLoaded(info)
            display()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        LevelPlay.post { display() }
    }

    override fun onVisibilityChanged(changedView: android.view.View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        LevelPlay.post { display() }
    }

    /** The loaded banner counts as displayed once it is on screen: attached and visible. */
    private fun display() {
        val info = loaded ?: return
        if (displayed || destroyed || !isAttachedToWindow || !isShown) return
        displayed = true
        listener?.onAdDisplayed(info)
        LevelPlay.reportImpression(info)
    }

    class Config private constructor(val adSize: LevelPlayAdSize) {
        class Builder {
            private var adSize = LevelPlayAdSize.BANNER
            fun setAdSize(adSize: LevelPlayAdSize) = apply { this.adSize = adSize }
            fun build() = Config(adSize)
        }
    }
}

interface LevelPlayBannerAdViewListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)
    fun onAdLoadFailed(error: LevelPlayAdError)
    fun onAdDisplayed(adInfo: LevelPlayAdInfo) {}
    fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {}
    fun onAdClicked(adInfo: LevelPlayAdInfo) {}
}
