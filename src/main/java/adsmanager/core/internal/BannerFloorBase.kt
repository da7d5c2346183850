package adsmanager.core.internal

/** Which eCPM observation a banner bid floor was derived from. */
enum class BannerFloorBase(val analyticsValue: String) {
    /** Previous session's shown eCPM, scaled by `previousSessionMultiplier`. */
    PREVIOUS_SESSION("PREVIOUS_SESSION"),

    /** The most recent impression shown in this session. */
    LAST_IMPRESSION("LAST_IMPRESSION_AD"),
}
