/*
 * An impression shown outside the SDK that the game reports for analytics.
 */
package adsmanager.core.api

data class CustomAdImpression(
    val source: String,
    val adType: String,
    val placement: String,
    val providerPlacementId: String,
    val isRtb: Boolean,
    val revenue: Double?,
    val currency: String,
    val params: Map<String, String>
)
