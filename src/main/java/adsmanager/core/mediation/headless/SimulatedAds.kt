/*
 * Simulated ads of the SDK's own test mediations, driven by a WildAdUnitConfig: a load waits the
 * configured delay and fills (or fails when the unit is disabled or set to fail), a show waits,
 * reports the display and paid impression, then after the show duration the reward (rewarded
 * only) and the close, unless the close is set to be skipped.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerDimensions
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.AdResult
import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the info a simulated load reports. The display name goes through networkNameWithFallback,
 * while adNetwork is parsed from the raw networkName, so the two can differ when the name is
 * unset.
 */
internal fun WildAdUnitConfig.simulatedAdInfo(mediationId: MediationId) = WildAdInfo(
    adUnitId = adUnitId,
    adType = adType,
    mediationId = mediationId,
    adNetworkName = networkNameWithFallback(),
    adNetwork = AdNetwork.fromString(networkName),
    revenue = revenueWithFallback(),
    precision = "exact",
)

/**
 * Shared body of the simulated interstitial and rewarded ads. load sets adInfo, a completed show
 * clears it, and the shown flag marks an ad that is on screen. Reward and close callbacks depend
 * on unit.adType and the unit's flags.
 */
open class SimulatedFullScreenAd(
    override val adUnitConfig: AdUnitConfig,
    private val unit: WildAdUnitConfig,
    private val mediationId: MediationId,
    private val scope: CoroutineScope,
) : IWildFullScreenAd {
    override val adType: AdType get() = unit.adType

    @Volatile
    final override var adInfo: WildAdInfo? = null
        protected set

    @Volatile
    private var shown = false

    final override val isBeingShown: Boolean get() = shown

    @Volatile
    final override var isLoading = false
        protected set

    override var lastLoadError: AdError? = null
    private var listener: IWildFullScreenAdListener? = null
    private var bidFloor: Double? = null

    // An ad that is shown with its close skipped keeps both adInfo and shown, so it stays not
    // ready until setBeingShown(false) is called.
    override val isReady: Boolean get() = adInfo != null && !isBeingShown

    override fun setBeingShown(value: Boolean) {
        shown = value
    }

    override fun setListener(listener: IWildFullScreenAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        listener = null
    }

    // Only bidFloor is kept; ecpmBase is dropped. The next successful load stamps the floor onto
    // its info.
    override fun setBidFloor(ecpmBase: Double, bidFloor: Double) {
        this.bidFloor = bidFloor
    }

    // Runs on the caller's coroutine, and onAdLoaded fires there without switching to Main. The
    // enabled check comes first, so a disabled unit reports "disabled" even when it is also set to
    // fail. A failed load leaves any earlier adInfo in place.
    override suspend fun load(): AdResult<WildAdInfo> {
        isLoading = true
        try {
            if (unit.shouldDelayLoadWithFallback()) delay(unit.loadDelayMsWithFallback())
            val error = when {
                !unit.isEnabledWithFallback() -> AdError.FailedToLoad("ad unit ${unit.adUnitId} disabled")
                unit.shouldFailLoadWithFallback() -> AdError.FailedToLoad("ad unit ${unit.adUnitId} configured to fail loading")
                else -> null
            }
            if (error != null) {
                lastLoadError = error
                return AdResult.failure(error)
            }
            val info = unit.simulatedAdInfo(mediationId).copy(bidFloor = bidFloor)
            adInfo = info
            lastLoadError = null
            listener?.onAdLoaded(info)
            return AdResult.success(info)
        } finally {
            // Clears the loading flag on success, on failure and when the delay is cancelled.
            isLoading = false
        }
    }

    override fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity) {
        val info = adInfo
        if (info == null) {
            // With nothing loaded, only the listener passed to this call hears the failure, and it
            // gets a bare info that carries just the unit id, the type and the mediation.
            listener.onAdDisplayFailed(AdError.AdNotReady(), WildAdInfo(adUnitId = unit.adUnitId, adType = adType, mediationId = mediationId))
            return
        }
        // Set before the coroutine starts, so isReady turns false at once and stays false through
        // the show delay.
        shown = true
        // Show events reach the global listener and this show's listener, as on LevelPlay.
        val listeners = listOfNotNull(this.listener, listener)
        scope.launch {
            if (unit.shouldDelayShowWithFallback()) delay(unit.showDelayMsWithFallback())
            // The delays run on the scope's dispatcher; every callback is moved onto the main
            // thread.
            withContext(Dispatchers.Main) {
                if (unit.shouldFailShowWithFallback()) {
                    // A failed show clears only shown and keeps adInfo, so the same ad is ready
                    // again.
                    shown = false
                    listeners.forEach { it.onAdDisplayFailed(AdError.AdPresentationFailed("ad unit ${unit.adUnitId} configured to fail showing"), info) }
                    return@withContext
                }
                listeners.forEach { it.onAdDisplayed(info, true) }
                listeners.forEach { it.onAdImpressionPaid(info) }
            }
            // The return inside withContext only leaves that block, so the fail flag is read again
            // here to end the coroutine before the duration wait.
            if (unit.shouldFailShowWithFallback()) return@launch
            delay(unit.showDurationMsWithFallback())
            withContext(Dispatchers.Main) {
                if (adType == AdType.REWARDED) listeners.forEach { it.onAdRewarded(info) }
                // With the close skipped, no close event fires, adInfo stays set and shown stays
                // true.
                if (!unit.shouldSkipCloseWithFallback()) {
                    adInfo = null
                    shown = false
                    listeners.forEach { it.onAdClosed(info) }
                }
            }
        }
    }
}

/**
 * Simulated banner: a load fills a fixed 320x50 dp creative, and displays are reported only while
 * the banner is attached.
 */
open class SimulatedBannerAd(
    override val adUnitId: String,
    private val unit: WildAdUnitConfig,
    private val context: Context,
    private val mediationId: MediationId,
    private val scope: CoroutineScope,
) : IWildBannerAd {
    override val view: ViewGroup by lazy { FrameLayout(context) }
    private var listener: IWildBannerAdListener? = null
    private var loaded: WildAdInfo? = null
    private var attached = false

    final override var creativeSize: BannerDimensions? = null
        private set

    final override var isAutoRefreshActive = false
        private set

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        listener = null
    }

    /**
     * Unlike the full-screen load, this sets no loading flag and returns at once. Every result is
     * delivered on Main through the listener, and a failed load keeps the previous creative.
     */
    override fun load() {
        scope.launch {
            if (unit.shouldDelayLoadWithFallback()) delay(unit.loadDelayMsWithFallback())
            withContext(Dispatchers.Main) {
                if (!unit.isEnabledWithFallback() || unit.shouldFailLoadWithFallback()) {
                    listener?.onAdLoadFailed(AdError.FailedToLoad("banner ${unit.adUnitId} configured to fail loading"))
                    return@withContext
                }
                val info = unit.simulatedAdInfo(mediationId)
                loaded = info
                creativeSize = BannerDimensions.ofDp(320.0, 50.0, context.resources.displayMetrics.density)
                listener?.onAdLoaded(info)
                // A creative that arrives while the banner is on screen is displayed at once.
                if (attached) reportDisplayed(info)
            }
        }
    }

    override fun destroy() {
        loaded = null
        listener = null
        isAutoRefreshActive = false
    }

    /**
     * Only flips the flag; no reload is ever scheduled by it.
     */
    override fun startAutoRefresh() {
        isAutoRefreshActive = true
    }

    override fun stopAutoRefresh() {
        isAutoRefreshActive = false
    }

    /**
     * Sets attached even when nothing is loaded, so a later successful load reports its display
     * straight away.
     */
    override fun onBannerAttached() {
        attached = true
        reportDisplayed(loaded ?: return)
    }

    override fun onBannerDetached() {
        attached = false
    }

    /**
     * Each display also reports a paid impression, so every re-attach of a loaded banner reports
     * one again.
     */
    private fun reportDisplayed(info: WildAdInfo) {
        listener?.onAdDisplayed(info, true)
        listener?.onAdImpressionPaid(info)
    }
}

/**
 * The headless adapters only fix the mediation to HEADLESS; interstitial and rewarded differ just
 * through unit.adType.
 */
class HeadlessInterstitialAdapter(adUnitConfig: AdUnitConfig, unit: WildAdUnitConfig, scope: CoroutineScope) :
    SimulatedFullScreenAd(adUnitConfig, unit, MediationId.HEADLESS, scope)

class HeadlessRewardedAdapter(adUnitConfig: AdUnitConfig, unit: WildAdUnitConfig, scope: CoroutineScope) :
    SimulatedFullScreenAd(adUnitConfig, unit, MediationId.HEADLESS, scope)

class HeadlessBannerAdapter(adUnitId: String, unit: WildAdUnitConfig, context: Context, scope: CoroutineScope) :
    SimulatedBannerAd(adUnitId, unit, context, MediationId.HEADLESS, scope)
