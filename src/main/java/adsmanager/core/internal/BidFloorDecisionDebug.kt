/*
 * One bid-floor decision, kept for the debug screens: the retry, the base eCPM, where the base came
 * from, the ad-id state and multiplier, and the floor chosen.
 */
package adsmanager.core.internal

data class BidFloorDecisionDebug(
    val retryCount: Int,
    val baseEcpm: Double,
    val floorSource: String,
    val hasAdId: Boolean?,
    val adIdMultiplier: Double,
    val floor: Double,
)
