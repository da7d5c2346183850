/*
 * Adapts LevelPlay rewarded and interstitial callbacks to the generic full-screen ad contract.
 * Subclasses start the real SDK load and show, and this class turns the callbacks into suspend
 * results and listener events. A load() call suspends with its continuation stored until
 * onAdLoaded or onAdLoadFailed resumes it, and bid floor values set beforehand are folded into the
 * loaded WildAdInfo. Show events go to both the global listener and the per-show listener. A paid
 * impression comes from onPaidImpression or from a deadline armed at display, and delivery is
 * gated by the trigger's claim(), which each show() resets.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.ImpressionTriggerConfig
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.ImpressionTrigger
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.AdResult

import android.app.Activity

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Shared base for LevelPlay rewarded and interstitial ads: callback wiring, load bookkeeping,
 * and the paid-impression trigger.
 */
abstract class LevelPlayFullScreenAdAdapter(
    override val adUnitConfig: AdUnitConfig,
    override val adType: AdType,
    /** Configuration of the paid-impression trigger. */
    private val impressionTriggerConfig: ImpressionTriggerConfig = ImpressionTriggerConfig(),
    /** Scheduler the display-time fallback runs on. */
    private val delayedRunner: DelayedRunner = MainThreadDelayedRunner,
) :
    IWildFullScreenAd, LevelPlayRewardedAdListener, LevelPlayInterstitialAdListener {
    /**
     * Set only in onAdLoaded. Callbacks prefer it over a WildAdInfo rebuilt from the LevelPlay
     * payload, because only this one carries the bid floor fields.
     */
    final override var adInfo: WildAdInfo? = null
        private set
    /**
     * True from show() until onAdDisplayFailed or onAdClosed; onAdDisplayed sets it again.
     */
    private val showing = AtomicBoolean(false)
    /**
     * Guards load() so that only one load runs at a time. Both load callbacks clear it.
     */
    private val isLoadingAtomic = AtomicBoolean(false)

    /**
     * Gets onAdLoaded and every show-time event. Load failures reach it only through the value
     * returned by load().
     */
    var globalListener: IWildFullScreenAdListener? = null

    /** The listener passed to the `show` call currently in flight, retained so it can be told
     * about display-time events such as `onAdDisplayFailed`. */
    var showListener: IWildFullScreenAdListener? = null

    /** The currently-suspended `load()` call's continuation; resumed on load outcome. */
    var loadContinuation: Continuation<in AdResult<WildAdInfo>>? = null

    final override var lastLoadError: AdError? = null
        private set

    override val isBeingShown: Boolean get() = showing.get()
    override fun setBeingShown(value: Boolean) {
        showing.set(value)
    }

    final override val isLoading: Boolean get() = isLoadingAtomic.get()

    /**
     * Filled by setBidFloor for the load in progress. onAdLoaded copies these into adInfo and then
     * clears them.
     */
    protected var currentlyLoadingEcpmBase: Double? = null
    protected var currentlyLoadingBidFloor: Double? = null
    protected var currentlyLoadingBidFloorHistory: MutableList<Double>? = null

  /**
   * Built once from the constructor parameters. It is shared by the display fallback and the
   * revenue path.
   */
  private val impressionTrigger = ImpressionTrigger(impressionTriggerConfig, delayedRunner)

    override fun setListener(listener: IWildFullScreenAdListener) {
        this.globalListener = listener
    }

    override fun removeListener() {
        this.globalListener = null
    }

    override suspend fun load(): AdResult<WildAdInfo> {
        // Suspends until onAdLoaded or onAdLoadFailed resumes the stored continuation. A second
        // concurrent call resumes at once with LoadCanceled and never replaces loadContinuation.
        val result = suspendCoroutine<AdResult<WildAdInfo>> { continuation ->
            // A load already in flight cancels this one.
            if (!isLoadingAtomic.compareAndSet(false, true)) {
                continuation.resume(AdResult.failure(AdError.LoadCanceled()))
                return@suspendCoroutine
            }
            loadContinuation = continuation
            loadInternal()
        }
        // A success gives a null error, so lastLoadError is cleared. LoadCanceled is skipped so
        // that a rejected duplicate call cannot overwrite the state of the load that is running.
        result.exceptionOrNull().let { error ->
            if (error !is AdError.LoadCanceled) {
                lastLoadError = error
            }
        }
        return result
    }

    /** Kicks off the actual LevelPlay ad load; results come back via the listener callbacks. */
    abstract fun loadInternal()

    /**
     * Each call appends to the history. For example, setBidFloor(1.0, 2.0) then setBidFloor(1.0,
     * 1.5) leaves bidFloor 1.5 and history [2.0, 1.5]. Only onAdLoaded clears these, so after a
     * failed load the history carries into the next attempt.
     */
    override fun setBidFloor(ecpmBase: Double, bidFloor: Double) {
        this.currentlyLoadingEcpmBase = ecpmBase
        this.currentlyLoadingBidFloor = bidFloor
        val bidFloorList = this.currentlyLoadingBidFloorHistory ?: mutableListOf()
        this.currentlyLoadingBidFloorHistory = bidFloorList
        this.currentlyLoadingBidFloorHistory?.add(bidFloor)
    }

    /**
     * Keeps the listener so the later display, click, reward and close callbacks reach it
     * alongside globalListener.
     */
    override fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity) {
        this.showListener = listener
        // Set before the SDK call, so isBeingShown is already true before onAdDisplayed arrives.
        setBeingShown(true)
        // Resets the impression trigger for this showing.
        impressionTrigger.reset()
        showInternal(placementId, activity)
    }

    /** Calls `show` on the underlying LevelPlay rewarded/interstitial ad for `placementId`. */
    abstract fun showInternal(placementId: String, activity: Activity)

    override fun onAdLoaded(lpAdInfo: LevelPlayAdInfo) {
        val wildAdInfo = lpAdInfo.getWildAdInfo(adType).copy(
            bidFloor = currentlyLoadingBidFloor,
            ecpmBase = currentlyLoadingEcpmBase,
            bidFloorHistory = currentlyLoadingBidFloorHistory,
        )
        adInfo = wildAdInfo
        // Cleared before the continuation resumes, so a caller that loads again right after
        // resuming is not rejected as a duplicate.
        val continuation = loadContinuation
        loadContinuation = null
        isLoadingAtomic.set(false)
        continuation?.resume(AdResult.success(wildAdInfo))
        globalListener?.onAdLoaded(wildAdInfo)
        // Cleared after the listener call, so the next load's setBidFloor starts a fresh history.
        currentlyLoadingBidFloorHistory = null
        currentlyLoadingEcpmBase = null
        currentlyLoadingBidFloor = null
    }

    override fun onAdInfoChanged(lpAdInfo: LevelPlayAdInfo) {
        // Intentionally empty.
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // 509 is LevelPlay's no-fill code.
        val adError = if (error.errorCode == 509)
            AdError.MediationNoFill() else AdError.FailedToLoad(error.errorMessage)
        // Any other code becomes FailedToLoad with the SDK message. Unlike onAdLoaded, no listener
        // is told, and the bid floor fields are left as they are.
        val continuation = loadContinuation
        loadContinuation = null
        isLoadingAtomic.set(false)
        continuation?.resume(AdResult.failure(adError))
    }

    // ---- SHOW ----
    //
    // The stored `adInfo` (captured at load) is preferred; otherwise one is built from the
    // `LevelPlayAdInfo` the callback carries.

    override fun onAdDisplayed(lpAdInfo: LevelPlayAdInfo) {
        setBeingShown(true)
        val usesRevenue = impressionTrigger.usesRevenueCallback
        // If no load filled adInfo, a WildAdInfo is rebuilt from the callback without the bid
        // floor fields.
        val displayed = adInfo ?: lpAdInfo.getWildAdInfo(adType)
        globalListener?.onAdDisplayed(displayed, usesRevenue)
        showListener?.onAdDisplayed(displayed, usesRevenue)
        // Fallback paid impression in case no revenue callback arrives in time.
        impressionTrigger.armDeadline {
            // adInfo is read again when the deadline fires, not when it is armed.
            notifyPaidImpression(adInfo ?: lpAdInfo.getWildAdInfo(adType), trigger = "display_fallback")
        }
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, lpAdInfo: LevelPlayAdInfo) {
        val displayed = adInfo ?: lpAdInfo.getWildAdInfo(adType)
        setBeingShown(false)
        // Stopping the deadline here keeps a failed display from later delivering a fallback paid
        // impression.
        impressionTrigger.cancelDeadline()
        globalListener?.onAdDisplayFailed(
            AdError.AdPresentationFailed(error.errorMessage),
            displayed,
        )
        showListener?.onAdDisplayFailed(
            AdError.AdPresentationFailed(error.errorMessage),
            displayed,
        )
        // Clear the retained per-show listener.
        showListener = null
    }

    /**
     * Clicks leave isBeingShown and showListener untouched.
     */
    override fun onAdClicked(lpAdInfo: LevelPlayAdInfo) {
        val displayed = adInfo ?: lpAdInfo.getWildAdInfo(adType)
        globalListener?.onAdClicked(displayed)
        showListener?.onAdClicked(displayed)
    }

    override fun onAdClosed(lpAdInfo: LevelPlayAdInfo) {
        val displayed = adInfo ?: lpAdInfo.getWildAdInfo(adType)
        setBeingShown(false)
        // Closing cancels the pending display fallback.
        impressionTrigger.cancelDeadline()
        globalListener?.onAdClosed(displayed)
        showListener?.onAdClosed(displayed)
        // Clear the retained per-show listener; the show is complete once the
        // creative is closed.
        showListener = null
    }

    /**
     * Both listeners get the same WildAdInfo; the reward amount and name are dropped.
     */
    override fun onAdRewarded(reward: LevelPlayReward, lpAdInfo: LevelPlayAdInfo) {
        val displayed = adInfo ?: lpAdInfo.getWildAdInfo(adType)
        // The [LevelPlayReward] payload is not passed on to the generic listener.
        globalListener?.onAdRewarded(displayed)
        showListener?.onAdRewarded(displayed)
    }

    // ---- LEVELPLAY PAID IMPRESSION CALLBACK ----

    /**
     * Handles LevelPlay impression data. Only used when the trigger relies on the revenue
     * callback; dropped when the revenue or the stored [adInfo] is missing.
     */
    internal fun onPaidImpression(impressionData: LevelPlayImpressionData) {
        // When the trigger is display-based, this callback is ignored and only the armed deadline
        // can deliver.
        if (!impressionTrigger.usesRevenueCallback) return
        val revenue = impressionData.revenue ?: return
        val storedAdInfo = adInfo ?: return
        // Impression values win over the stored ones. The lp_ entries record the values actually
        // used, with revenue in its toString form.
        val precision = impressionData.precision ?: storedAdInfo.precision
        val creativeId = impressionData.creativeId ?: storedAdInfo.creativeId
        val enriched = storedAdInfo.copy(
            revenue = revenue,
            precision = precision,
            creativeId = creativeId,
            internalParams = storedAdInfo.internalParams + mapOf(
                "lp_revenue" to revenue.toString(),
                "lp_precision" to precision,
                "lp_creative_id" to creativeId,
            ).filterValues { it != null } as Map<String, String>,
        )
        notifyPaidImpression(enriched, trigger = "revenue")
    }

    /**
     * Fires the de-duplicated Paid Impression for [wildAdInfo], stamping `impression_trigger`
     * with the path that delivered it.
     */
    private fun notifyPaidImpression(wildAdInfo: WildAdInfo, trigger: String) {
        // When claim() returns false, nothing is delivered, so the revenue callback and the
        // display fallback do not both reach the listeners.
        if (!impressionTrigger.claim()) return
        deliverPaidImpression(
            wildAdInfo.copy(internalParams = wildAdInfo.internalParams + ("impression_trigger" to trigger)),
        )
    }

    /**
     * Listeners get the stamped copy, whose impression_trigger is either revenue or
     * display_fallback.
     */
    private fun deliverPaidImpression(stamped: WildAdInfo) {
        globalListener?.onAdImpressionPaid(stamped)
        showListener?.onAdImpressionPaid(stamped)
    }
}
