package adsmanager.core.internal

/**
 * The bid floor a live banner was loaded at, plus the eCPM observation it was
 * derived from.
 */
data class BannerBidFloor(
    /** The computed floor. */
    val bidFloor: Double,
    /** The eCPM observation [bidFloor] is built on (before gain and decay). */
    val baseEcpm: Double,
    /** Which observation [baseEcpm] was taken from. */
    val base: BannerFloorBase,
)
