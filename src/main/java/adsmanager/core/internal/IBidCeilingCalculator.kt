/*
 * The bid-ceiling calculator as its callers see it (implemented by BidCeilingCalculator).
 */
package adsmanager.core.internal

import adsmanager.core.analytics.BidCeilingParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig

/**
 * As an IConfigObserver, it is told of each config the SDK applies; the chosen mediation arrives
 * separately through onMediationResolved.
 */
interface IBidCeilingCalculator : IConfigObserver {
    fun onMediationResolved(mediationId: MediationId)
    override fun onConfigurationChanged(newConfig: WildAdsConfig)
    /**
     * Takes the ad-unit id so that per-unit overrides in BidCeilingConfig.adUnits can apply; the
     * result may be null.
     */
    fun calculateBidCeiling(adType: AdType, adUnitId: String): Double?
    fun getParams(adUnitId: String): BidCeilingParams?
    fun recordCeilingEcpmCached(adType: AdType, ecpm: Double)
    /**
     * The cached and paid eCPMs recorded here match the CACHED and LAST_PAID choices of
     * BidCeilingBaseEcpm.
     */
    fun recordLatestECPMPaid(adType: AdType, ecpm: Double)
}
