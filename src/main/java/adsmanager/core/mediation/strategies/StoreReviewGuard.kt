package adsmanager.core.mediation.strategies

import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.WildLogger

/**
 * Holds back the unusual show behaviors (cross-type swaps and back-to-back chains) while it is
 * open. With storeReviewGuardConfig enabled it opens armed and stays open until a full-screen ad
 * with revenue is cached, i.e. until real demand is seen; [rearm] opens it again. Disabled, it
 * never holds.
 */
class StoreReviewGuard(adsConfig: WildAdsConfig) {
    @Volatile private var enabled = adsConfig.storeReviewGuardConfig.enabled
    @Volatile private var armed = true

    fun isOpen(): Boolean = enabled && armed

    fun blocksSwapFromRvToInt(): Boolean = isOpen()
    fun blocksSwapFromIntToRv(): Boolean = isOpen()
    fun blocksBackToBackAds(): Boolean = isOpen()

    fun rearm() {
        armed = true
    }

    fun onConfigurationChanged(newConfig: WildAdsConfig) {
        enabled = newConfig.storeReviewGuardConfig.enabled
    }

    fun onFullScreenAdCached(adInfo: WildAdInfo) {
        if (armed && adInfo.revenue > 0.0) {
            armed = false
            if (enabled) WildLogger.log("[Show] store review guard released ad_type=${adInfo.adType}", LogLevel.DEBUG)
        }
    }
}
