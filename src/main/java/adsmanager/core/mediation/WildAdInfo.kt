package adsmanager.core.mediation

import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.configuration.MediationId

/**
 * One loaded ad as the mediation reported it. [revenue] is the value of one impression in USD;
 * [ecpm] is the same value per thousand impressions. [servedAdType] is set when the ad was served
 * as another type than it was loaded for, and [reportedAdType] is the type analytics report.
 */
data class WildAdInfo(
    val adUnitId: String = "",
    val adType: AdType = AdType.INTERSTITIAL,
    val mediationId: MediationId = MediationId.NONE,
    val adNetworkName: String = "",
    val adNetwork: AdNetwork = AdNetwork.UNKNOWN,
    val revenue: Double = 0.0,
    val precision: String? = null,
    val internalParams: Map<String, String> = emptyMap(),
    val creativeId: String? = null,
    val adNetworkPlacement: String? = null,
    val bidFloor: Double? = null,
    val ecpmBase: Double? = null,
    val bidFloorHistory: List<Double>? = null,
    val servedAdType: AdType? = null,
    val requestLatencyMillis: Long? = null,
    val timeToLiveMillis: Long? = null,
    val waterfallParams: Map<String, String> = emptyMap(),
) {
    var cacheAttemptId: String? = null
    var cachedAtMs: Long? = null
    var bidCeiling: Double? = null

    val ecpm: Double get() = revenue * 1000.0

    val reportedAdType: AdType get() = servedAdType ?: adType
}
