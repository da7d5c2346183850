package adsmanager.core.mediation.aps

import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.utils.WildLogger

import android.app.Activity

/** The APS bid that went with one load, as analytics report it. */
data class ApsBidOutcome(val result: String, val priceUsd: Double? = null) {
    fun analyticsParams(): Map<String, String> = buildMap {
        put("aps_bid_result", result)
        priceUsd?.let { put("aps_bid_price", it.toString()) }
    }
}

/**
 * Amazon Publisher Services pre-bids. The APS SDK is not bundled in this build, so an enabled
 * apsConfig is reported and no bids are made; the loads then carry no APS outcome.
 */
class ApsController(
    private val activity: Activity,
    private val telemetry: AdsTelemetry,
) {
    fun initialize(adsConfig: WildAdsConfig, defaultMediation: MediationId) {
        if (adsConfig.apsConfig?.enabled == true) {
            WildLogger.log("[Mediation] aps enabled but its module is not bundled mediation=$defaultMediation", LogLevel.WARNING)
        }
    }

    /** Nothing to apply: no APS SDK runs. */
    fun onConfigurationChanged(newConfig: WildAdsConfig) = Unit
}
