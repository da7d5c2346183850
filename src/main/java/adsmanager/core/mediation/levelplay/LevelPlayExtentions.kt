/*
 * Converts LevelPlay ad info into the WildAdInfo model and derives banner dimensions from it.
 * getWildAdInfo copies the unit, network, revenue, precision and creative fields, tags the
 * mediation as LevelPlay, and attaches getInternalParams, a map of raw LevelPlay fields under
 * "lp_" keys. wildCreativeSize turns the reported ad size into BannerDimensions using the
 * Context's screen density.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerDimensions
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo

import android.content.Context

import com.unity3d.mediation.LevelPlayAdInfo

/**
 * Convert LevelPlay ad info to WildAdInfo.
 */
fun LevelPlayAdInfo.getWildAdInfo(adType: AdType): WildAdInfo {

    // The network string is stored raw in mediation_ad_network and also parsed by
    // AdNetwork.fromString, so both forms travel together.
    return WildAdInfo(
        adUnitId = adUnitId,
        adType = adType,
        mediationId = MediationId.LEVEL_PLAY,
        adNetworkName = adNetwork,

        adNetwork = AdNetwork.fromString(adNetwork),
        revenue = revenue,
        precision = precision,
        internalParams = this.getInternalParams().filterValues { it != null } as Map<String, String>,
        creativeId = creativeId,
        adNetworkPlacement = instanceName,
    )
}

fun LevelPlayAdInfo.getInternalParams(): Map<String, String?> {
    // Revenue is the only value converted with toString; other entries pass through as is and may
    // be null, which the String? value type allows.
    return mapOf(
        "lp_ad_id" to adId,
        "lp_ad_unit_name" to adUnitName,
        "lp_auction_id" to auctionId,
        "lp_country" to country,
        "lp_ab" to ab,
        "lp_revenue" to revenue.toString(),
        "lp_segment_name" to segmentName,
        "lp_ad_network" to adNetwork,
        "lp_instance_name" to instanceName,
        "lp_instance_id" to instanceId,
        "lp_precision" to precision,
        "lp_encrypted_cpm" to encryptedCPM,
        "lp_creative_id" to creativeId,
        "lp_ad_format" to adFormat
    )
}

fun LevelPlayAdInfo.wildCreativeSize(context: Context): BannerDimensions? {
    // A missing ad size yields null straight away.
    val size = adSize ?: return null
    // Both sides must be positive; for example, width 320 with height 0 returns null rather than
    // dimensions.
    if (size.width > 0 && size.height > 0) {
        // Width and height go in as dp, together with the display density from the Context's
        // resources.
        return BannerDimensions.ofDp(size.width, size.height, context.resources.displayMetrics.density)
    }
    return null
}
