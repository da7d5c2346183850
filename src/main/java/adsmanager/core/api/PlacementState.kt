/*
 * A placement's daily impression cap and how many impressions it has shown today.
 */
package adsmanager.core.api

data class PlacementState(
    val placementId: String,
    val adType: AdType,
    val maxImpressionsPerDayEnabled: Boolean,
    val maxImpressionsPerDay: Int,
    val dailyImpressionCount: Int
)
