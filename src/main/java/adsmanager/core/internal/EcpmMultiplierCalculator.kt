/*
 * Scales an ad's eCPM when ranking cached ads: creatives the game named through setCreativeIds get
 * the configured creative multiplier, and networks get their configured multiplier. Everything is
 * 1.0 while the config section is absent or disabled.
 */
package adsmanager.core.internal

import adsmanager.core.analytics.AdScoreMultipliers
import adsmanager.core.configuration.EcpmMultiplierConfig
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.WildAdInfo

interface IEcpmMultiplierCalculator : IConfigObserver {
    fun setCreativeIds(ids: List<String>)
    fun multipliersFor(adInfo: WildAdInfo?): AdScoreMultipliers
    fun ecpmMultiplier(adInfo: WildAdInfo?): Double
    /** The ad's revenue scaled by its eCPM multiplier. */
    fun getEffectiveScore(adInfo: WildAdInfo?): Double
}

class EcpmMultiplierCalculator : IEcpmMultiplierCalculator {
    @Volatile
    private var config: EcpmMultiplierConfig? = null

    @Volatile
    private var creativeIds: Set<String> = emptySet()

    override fun onConfigurationChanged(config: WildAdsConfig) {
        this.config = config.ecpmMultiplierConfig?.takeIf { it.enabled }
    }

    override fun setCreativeIds(ids: List<String>) {
        creativeIds = ids.toSet()
    }

    override fun multipliersFor(adInfo: WildAdInfo?): AdScoreMultipliers {
        val cfg = config
        if (cfg == null || adInfo == null) return AdScoreMultipliers(1.0, 1.0, 1.0)
        val creative = if (adInfo.creativeId != null && adInfo.creativeId in creativeIds) cfg.creativeMultiplier else 1.0
        val adNet = cfg.adNetworkMultipliers[adInfo.adNetworkName] ?: 1.0
        return AdScoreMultipliers(creative, adNet, creative * adNet)
    }

    override fun ecpmMultiplier(adInfo: WildAdInfo?): Double = multipliersFor(adInfo).ecpm

    override fun getEffectiveScore(adInfo: WildAdInfo?): Double = (adInfo?.revenue ?: 0.0) * ecpmMultiplier(adInfo)
}
