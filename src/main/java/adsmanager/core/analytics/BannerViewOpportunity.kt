/*
 * One banner view opportunity of a placement: its id ties the banner events of that opportunity
 * together, and its start time gives the time since the opportunity began.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdType
import java.util.UUID

data class BannerViewOpportunity(val placementName: String) {
    val id: UUID = UUID.randomUUID()
    val adType: AdType = AdType.BANNER
    private val startTimestamp: Long = System.currentTimeMillis()

    fun millisecondsSinceStart(): Long = System.currentTimeMillis() - startTimestamp
}
