/*
 * The params shared by the cache events of one ad unit: mediation, ad type, ad unit, adapter and
 * the floor and ceiling sent with the request. Absent values leave their key out.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdType

data class AdsCommonParams(
    val mediation: String,
    val adType: AdType,
    val adUnitId: String?,
    val adapter: String?,
    val bidFloor: Double?,
    val bidFloorParams: BidFloorParams?,
    val bidFloorBaseEcpmValue: Double? = null,
    val bidCeiling: Double? = null,
    val bidCeilingParams: BidCeilingParams? = null,
) {
    val dictionary: Map<String, String>
        get() = buildMap {
            put("mediation", mediation)
            put("ad_type", adType.stringValue)
            adUnitId?.let { put("provider_placement_id", it) }
            adapter?.takeIf { it.isNotEmpty() }?.let { put("provider", it) }
            bidFloor?.let { put("bid_floor", it.toString()) }
            bidFloorParams?.analyticsParams()?.let { putAll(it) }
            bidFloorBaseEcpmValue?.let { put("bid_floor_base_ecpm_value", it.toString()) }
            bidCeiling?.let { put("bid_ceiling", it.toString()) }
            bidCeilingParams?.analyticsParams()?.let { putAll(it) }
        }
}
