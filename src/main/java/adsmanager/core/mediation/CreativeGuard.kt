package adsmanager.core.mediation

import adsmanager.core.api.AdType

/** Where in an ad's life a creative was blocked. */
enum class CreativeBlockStage(val value: String) {
    LOAD("load"),
    CACHED("cached"),
    SHOW("show"),
    DISPLAY("display"),
}

/** Why a creative was blocked, and who blocked it. */
enum class CreativeBlockCause(val value: String, val blockedBy: String) {
    AD_QUALITY("ad_quality", "appharbr"),
    OVERSIZED_BITMAP("oversized_bitmap", "sdk"),
}

/** One blocked creative as the guard reported it. */
data class CreativeIncident(
    val cause: CreativeBlockCause,
    val creativeId: String? = null,
    val appHarbrNetworkName: String? = null,
    val bitmapBytes: Long? = null,
    val reasonIds: List<Int> = emptyList(),
    val shouldLoadNewAd: Boolean = true,
)

data class CreativeBlock(
    val stage: CreativeBlockStage,
    val incident: CreativeIncident,
    val adInfo: WildAdInfo? = null,
)

/** The guard's answer for an ad about to show. */
enum class CreativeVerdict { CLEAR, BLOCKED }

interface CreativeObserver {
    fun onBlocked(incident: CreativeIncident)
    fun onAnalyzed(result: String)
}

/** A creative-quality guard watching the ads of the types it [monitors]. */
interface ICreativeGuard {
    val loadDeadlineMs: Long
    fun monitors(adType: AdType): Boolean
    fun watchFullScreen(adType: AdType, adObject: Any, adUnitId: String, listener: Any, observer: CreativeObserver): Any?
    fun watchBanner(adView: Any, adUnitId: String, listener: Any, observer: CreativeObserver)
    fun unwatch(adType: AdType, adObject: Any)
    fun verdict(adType: AdType, adObject: Any): CreativeVerdict
}
