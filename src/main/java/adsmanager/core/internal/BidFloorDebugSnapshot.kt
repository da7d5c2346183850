/*
 * Groups per-ad-type bid-floor debug entries with region and device context into one snapshot.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdType

data class BidFloorDebugSnapshot(
    val region: String?,
    val previousSessionAnyTypeEcpm: Double,
    val perAdType: Map<AdType, BidFloorAdTypeDebug>,
    val deviceHasAdId: Boolean? = null
)
