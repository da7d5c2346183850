package adsmanager.core.mediation

import adsmanager.core.api.BannerDimensions
import adsmanager.core.mediation.aps.ApsBidOutcome

import android.view.View
import android.view.ViewGroup

/** State of the optional floored unit that covers the main banner. */
enum class FlooredUnitState { NONE, LOADING, SHOWING }

/**
 * One banner of a mediation. The members with a body are the ones a mediation may leave out: a
 * fixed 320x50 format with no adaptive sizing, no ceiling, no APS bid and no floored unit.
 */
interface IWildBannerAd {
    val adUnitId: String
    val view: ViewGroup
    fun setListener(listener: IWildBannerAdListener)
    fun removeListener()
    fun load()
    fun destroy()
    /** Size of the last loaded or displayed creative. */
    val creativeSize: BannerDimensions?
    val isAutoRefreshActive: Boolean
    fun startAutoRefresh()
    fun stopAutoRefresh()
    fun onBannerAttached()
    fun onBannerDetached()

    fun layoutAnalyticsParams(): Map<String, String> = emptyMap()
    val bannerFormatName: String get() = "BANNER"
    val isAdaptive: Boolean get() = false
    val formatSlotWidthDp: Double get() = 320.0
    val formatSlotHeightDp: Double get() = 50.0
    fun adaptiveContentWidthPx(): Int? = null
    fun adaptiveContentHeightPx(): Int? = null
    /** The fixed format's slot; null lets the caller use 320x50 dp. */
    val fixedSlotSize: BannerDimensions? get() = null
    fun setAdaptiveContentWidthDp(widthDp: Int) {}
    fun setBidCeiling(bidCeiling: Double?) {}
    val lastApsBidOutcome: ApsBidOutcome? get() = null
    fun mainAdView(): View = view
    fun displayedAd(): Any? = null
    val hasFlooredUnit: Boolean get() = false
    val flooredUnitState: FlooredUnitState get() = FlooredUnitState.NONE
    val flooredAdUnitId: String? get() = null
    fun loadFlooredUnit(bidFloor: Double) {}
    fun dropFlooredUnit(release: Boolean = true) {}
    fun flooredAdView(): View? = null
    fun flooredDisplayedAd(): Any? = null
}
