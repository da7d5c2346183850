/*
 * Wraps one LevelPlay interstitial ad. The adapter registers itself as the listener when built and
 * again after every bid-floor rebuild. Load, readiness and show calls go to whichever ad instance
 * is current.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.ImpressionTriggerConfig
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner
import android.app.Activity
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd

class LevelPlayInterstitialAdapter(
    override val adUnitConfig: AdUnitConfig,
    var ad: LevelPlayInterstitialAd,
    val activity: Activity,
    impressionTriggerConfig: ImpressionTriggerConfig,
    delayedRunner: DelayedRunner = MainThreadDelayedRunner
) : LevelPlayFullScreenAdAdapter(
    adUnitConfig,
    AdType.INTERSTITIAL,
    impressionTriggerConfig,
    delayedRunner
) {

    init {
        // Registering at construction lets listener callbacks reach the adapter from the first
        // load.
        ad.setListener(this)
    }

    override fun loadInternal() {
        ad.loadAd()
    }

    // A new bid floor needs a fresh ad instance built with that floor.
    override fun setBidFloor(ecpmBase: Double, bidFloor: Double) {
        // The base class receives the new floor before the ad is rebuilt.
        super.setBidFloor(ecpmBase, bidFloor)
        val config = LevelPlayInterstitialAd.Config.Builder()
            .setBidFloor(bidFloor)
            .build()
        // Since ad is a var, later loadInternal, isReady and showInternal calls reach the new
        // instance, which starts unloaded.
        ad = LevelPlayInterstitialAd(adUnitConfig.adUnitId, config)
        // The new instance has no listener until this call, so its callbacks would otherwise be
        // lost.
        ad.setListener(this)
    }

    override val isReady: Boolean
        get() = ad.isAdReady

    /**
     * This uses the activity passed in, not the constructor's activity, and showAd takes the
     * activity before the placement.
     */
    override fun showInternal(placementId: String, activity: Activity) {
        ad.showAd(activity, placementId)
    }
}
