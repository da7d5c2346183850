/*
 * Lists the monitored ad formats with their lowercase string codes; isFullscreen is true only for
 * INTERSTITIAL and REWARDED.
 */
package adsmanager.core.adqualitykit.models

/**
 * Ad types monitored by ad quality tracking
 */
enum class AdQualityAdType(val stringValue: String) {
    UNKNOWN("unknown"),
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded");

    val isFullscreen: Boolean
        get() = this == INTERSTITIAL || this == REWARDED
}
