/*
 * The bid-floor calculator as its callers see it (implemented by BidFloorCalculator).
 */
package adsmanager.core.internal

import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.configuration.WildAdsConfig

interface IBidFloorCalculator : IConfigObserver {
    override fun onConfigurationChanged(newConfig: WildAdsConfig)
    /** (base eCPM, floor) for a load of [adType] after [retryCount] failed tries, or null when disabled. */
    fun calculateBidFloor(adType: AdType, retryCount: Int, hasAdId: Boolean?): Pair<Double, Double>?
    fun onAppForeground()
    fun resolveHasAdId(adType: AdType): Boolean?
    fun recordLatestECPMCached(adType: AdType, ecpm: Double)
    fun recordLatestECPMImpression(adType: AdType, ecpm: Double)
    fun getParams(adType: AdType, hasAdId: Boolean?): BidFloorParams
    fun getDebugSnapshot(): BidFloorDebugSnapshot
}
