/*
 * Insight delivered by the Nefta SDK, carrying only a floor price.
 */
package adsmanager.core.mediation.nefta

internal data class NeftaInsight(
    val floorPrice: Double,
)
