package adsmanager.core.mediation

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.utils.AdResult

import android.app.Activity

/**
 * One full-screen ad unit of a mediation. The members with a body are the ones a mediation may
 * leave out: no provider floor, no ceiling, no APS bid and no creative guard.
 */
interface IWildFullScreenAd {
    val adUnitConfig: AdUnitConfig
    val adType: AdType
    /** Info of the loaded ad; null until a load filled. */
    val adInfo: WildAdInfo?
    val isReady: Boolean
    val isBeingShown: Boolean
    fun setBeingShown(value: Boolean)
    val isLoading: Boolean
    val lastLoadError: AdError?

    fun setListener(listener: IWildFullScreenAdListener)
    fun removeListener()

    suspend fun load(): AdResult<WildAdInfo>
    fun setBidFloor(ecpmBase: Double, bidFloor: Double)
    fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity)

    /** Revenue of the loaded ad, 0 when none is loaded. */
    val revenue: Double get() = adInfo?.revenue ?: 0.0
    val isOnScreen: Boolean get() = isBeingShown
    val canLoad: Boolean get() = true
    /** Floor handed to the provider as is (Nefta); null when none. */
    var providerBidFloor: Double?
        get() = null
        set(@Suppress("UNUSED_PARAMETER") value) {}
    fun setBidCeiling(bidCeiling: Double?) {}
    val currentBidFloor: Double? get() = adInfo?.bidFloor
    val lastApsBidOutcome: ApsBidOutcome? get() = null
    val lastCreativeBlock: CreativeBlock? get() = null
    val lastCreativeAnalysis: String? get() = null
    val autoRetriesDisabled: Boolean get() = false
    val b2bLoadDisabled: Boolean get() = false
    /** The SDK object on screen, handed to the ad-quality monitor. */
    fun displayedAd(): Any? = null
    fun simulateExpiredReload(fails: Boolean): Boolean = false
    fun simulateCreativeClose(afterMs: Long, tryFireNow: () -> Boolean): Boolean = false
}
