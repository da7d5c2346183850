/*
 * The params shared by the view events of one shown ad: placement, ad types, network, ad unit,
 * revenue, mediation, opportunity and the floor values it was served with. The opportunity's
 * custom params travel alongside and are merged per call by the reporter.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdType

data class AdsViewParams(
    val placementName: String,
    val placementAdType: AdType,
    val adNetworkName: String?,
    val adUnitId: String?,
    val revenue: Double,
    val mediationId: String,
    val opportunityId: String,
    val reportedAdType: AdType = placementAdType,
    val creativeId: String? = null,
    val ecpmBase: String? = null,
    val bidFloor: String? = null,
    val bidCeiling: String? = null,
    val bidFloorHistory: List<Double>? = null,
    val customParams: Map<String, String> = emptyMap(),
    val cacheAttemptId: String? = null,
) {
    val dictionary: Map<String, String>
        get() = buildMap {
            put("placement", placementName)
            put("placement_ad_type", placementAdType.stringValue)
            put("ad_type", reportedAdType.stringValue)
            adNetworkName?.let { put("ad_network", it) }
            adUnitId?.let { put("provider_placement_id", it) }
            put("revenue", revenue.toString())
            put("mediation", mediationId)
            put("opportunity_id", opportunityId)
            creativeId?.takeIf { it.isNotEmpty() }?.let { put("creative_id", it) }
            ecpmBase?.let { put("ecpm_base", it) }
            bidFloor?.let { put("bid_floor", it) }
            bidCeiling?.let { put("bid_ceiling", it) }
            bidFloorHistory?.takeIf { it.isNotEmpty() }?.let { put("bid_floor_history", it.joinToString(",")) }
            cacheAttemptId?.let { put("cache_attempt_id", it) }
        }
}
