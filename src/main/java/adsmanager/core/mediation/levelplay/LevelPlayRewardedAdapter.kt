/*
 * Wraps a LevelPlay rewarded ad as a full-screen adapter of type REWARDED, passing load, readiness
 * and show straight to the SDK object. The adapter registers itself as the ad's listener, so SDK
 * callbacks reach the shared full-screen base class. setBidFloor swaps the wrapped ad, so later
 * load, isReady and show calls all act on the new instance.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.ImpressionTriggerConfig
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner
import android.app.Activity
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd

class LevelPlayRewardedAdapter(
    override val adUnitConfig: AdUnitConfig,
    var ad: LevelPlayRewardedAd,
    val activity: Activity,
    impressionTriggerConfig: ImpressionTriggerConfig,
    delayedRunner: DelayedRunner = MainThreadDelayedRunner,
) : LevelPlayFullScreenAdAdapter(
    adUnitConfig = adUnitConfig,
    adType = AdType.REWARDED,
    impressionTriggerConfig = impressionTriggerConfig,
    delayedRunner = delayedRunner
) {

    init {
        // Without this, callbacks from the initial ad would never reach the base class.
        ad.setListener(this)
    }

    override fun loadInternal() {
        ad.loadAd()
    }

    override fun setBidFloor(ecpmBase: Double, bidFloor: Double) {
        // The base logic runs first, before the wrapped ad is replaced.
        super.setBidFloor(ecpmBase, bidFloor)
        val config = LevelPlayRewardedAd.Config.Builder()
            .setBidFloor(bidFloor)
            .build()
        // The floor can only be applied at construction, so the ad is recreated.
        ad = LevelPlayRewardedAd(adUnitConfig.adUnitId, config)
        // The new instance starts with no listener, so the listener is registered again here.
        // Otherwise its callbacks would be lost.
        ad.setListener(this)
    }

    override val isReady: Boolean get() = ad.isAdReady


    override fun showInternal(placementId: String, activity: Activity) {
        ad.showAd(activity, placementId)
    }
}
