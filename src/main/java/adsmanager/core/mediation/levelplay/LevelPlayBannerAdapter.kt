/*
 * Wraps a LevelPlay banner view behind IWildBannerAd and turns LevelPlay listener callbacks into
 * IWildBannerAdListener calls. The autoRefreshActive flag records whether refresh should run, and
 * start, stop, attach and detach keep it in step with the view. Every new view starts paused, and
 * onAdLoaded pauses the view again when the flag is off. onAdLoaded also caches the converted ad
 * info that the later display and revenue callbacks reuse. Paid impressions go through
 * ImpressionTrigger: onAdDisplayed resets it and arms a deadline, and both the revenue path and
 * the deadline fallback report only when claim() succeeds.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerDimensions
import adsmanager.core.configuration.ImpressionTriggerConfig
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener
import adsmanager.core.mediation.ImpressionTrigger
import adsmanager.core.mediation.WildAdInfo

import android.app.Activity
import android.view.ViewGroup

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.impression.LevelPlayImpressionData

import java.util.concurrent.atomic.AtomicBoolean

/** The module-wide banner size: LevelPlay's standard BANNER size. */
internal val BANNER_SIZE: LevelPlayAdSize = LevelPlayAdSize.BANNER

class LevelPlayBannerAdapter(
    override val adUnitId: String,
    private val activity: Activity,
    impressionTriggerConfig: ImpressionTriggerConfig = ImpressionTriggerConfig(),
    delayedRunner: DelayedRunner = MainThreadDelayedRunner,
    private val bannerViewFactory: (activity: Activity, adUnitId: String, config: LevelPlayBannerAdView.Config) -> LevelPlayBannerAdView = ::LevelPlayBannerAdView,
) : IWildBannerAd, LevelPlayBannerAdViewListener {
    /**
     * Nullable, so callbacks that arrive before setListener or after removeListener are dropped by
     * the ?. calls.
     */
    private var listener: IWildBannerAdListener? = null
    /**
     * Tracks the intended refresh state apart from the view; SDK callbacks such as onAdLoaded read
     * it to apply a stop that came earlier.
     */
    private val autoRefreshActive = AtomicBoolean(false)
    private val impressionTrigger = ImpressionTrigger(
        config = impressionTriggerConfig,
        delayedRunner = delayedRunner,
    )
    /**
     * A var because destroy swaps in a fresh view; the view getter returns the current instance,
     * so a ViewGroup taken before destroy is not the one returned after it.
     */
    private var bannerAd = createBannerAd()
    /**
     * Set only in onAdLoaded and kept across destroy; onAdDisplayed prefers it, and
     * onPaidImpression reports nothing until it is set.
     */
    private var adInfo: WildAdInfo? = null

    /**
     * Size of the most recently loaded or displayed creative.
     */
    @Volatile
    override var creativeSize: BannerDimensions? = null
        private set

    /**
     * Returns the fixed requested ad size, resolved from the shared [BANNER_SIZE] constant.
     */
    private fun requestedSize(): BannerDimensions =
        BannerDimensions.ofDp(
            widthDp = BANNER_SIZE.width,
            heightDp = BANNER_SIZE.height,
            density = activity.resources.displayMetrics.density,
        )

    /**
     * Creates a new [LevelPlayBannerAdView] configured for the current [adUnitId].
     *
     * Auto-refresh starts paused.
     */
    private fun createBannerAd(): LevelPlayBannerAdView =
        bannerViewFactory
            .invoke(
                activity,
                adUnitId,
                LevelPlayBannerAdView.Config.Builder().setAdSize(BANNER_SIZE).build(),
            ).apply {
                // Routes callbacks from every view, including each replacement made by destroy, to
                // this adapter.
                setBannerListener(this@LevelPlayBannerAdapter)
                pauseAutoRefresh()
            }

    /**
     * Notification that the ad view has been attached to a window.
     *
     * Starts auto-refresh if it is not already active.
     */
    override fun onBannerAttached() {
        // The guard stops repeated attach events from calling resumeAutoRefresh while refresh is
        // already on.
        if (!autoRefreshActive.get()) {
            startAutoRefresh()
        }
    }

    /**
     * Notification that the ad view has been detached from a window.
     *
     * Stops auto-refresh.
     */
    override fun onBannerDetached() {
        // Always pauses, even if refresh was never started, and clears the flag so that a later
        // onAdLoaded keeps the view paused.
        stopAutoRefresh()
    }

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        listener = null
    }

    override val view: ViewGroup
        get() = bannerAd

    override fun destroy() {
        // The old view is destroyed and the flag cleared to match the paused replacement, which is
        // created last so that view and load keep working after destroy.
        bannerAd.destroy()
        autoRefreshActive.set(false)
        bannerAd = createBannerAd()
    }

    override fun load() {
        // Loading does not depend on auto-refresh; the result arrives through onAdLoaded or
        // onAdLoadFailed.
        bannerAd.loadAd()
    }

    override val isAutoRefreshActive: Boolean get() = autoRefreshActive.get()

    override fun startAutoRefresh() {
        // The flag is set before resuming, so an onAdLoaded that reads it after this point leaves
        // refresh running.
        autoRefreshActive.set(true)
        bannerAd.resumeAutoRefresh()
    }

    override fun stopAutoRefresh() {
        autoRefreshActive.set(false)
        bannerAd.pauseAutoRefresh()
    }

    /**
     * Handles the LevelPlay SDK's `onAdLoaded` callback.
     *
     * Captures [creativeSize], calls `pauseAutoRefresh()` if auto-refresh is not active,
     * then delegates.
     *
     * @param adInfo The LevelPlay ad information for this load event.
     */
    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        // Uses the size reported for the creative, or the fixed BANNER_SIZE converted with the
        // activity's display density when wildCreativeSize gives null.
        creativeSize = adInfo.wildCreativeSize(activity) ?: requestedSize()

        // The view may start auto-refreshing immediately after this point. If
        // stopAutoRefresh() was already called before onAdLoaded, respect that stop
        // immediately so no additional ad request is triggered.
        if (!autoRefreshActive.get()) {
            bannerAd.pauseAutoRefresh()
        }
        // Cached before the listener is notified, so onAdDisplayed and onPaidImpression reuse this
        // same info.
        val wildAdInfo = adInfo.getWildAdInfo(AdType.BANNER)
        this.adInfo = wildAdInfo
        listener?.onAdLoaded(wildAdInfo)
    }

    /**
     * Maps [LevelPlayAdError] to an [AdError.FailedToLoad] and forwards it to the listener.
     *
     * @param error The LevelPlay error received when the load request fails.
     */
    override fun onAdLoadFailed(error: LevelPlayAdError) {
        listener?.onAdLoadFailed(AdError.FailedToLoad(error.errorMessage))
    }

    /**
     * Records the actual creative size, confirms the displayed ad info, and reports display to the listener.
     *
     * @param adInfo The LevelPlay ad info for the ad that was displayed.
     */
    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        creativeSize = adInfo.wildCreativeSize(activity) ?: requestedSize()
        // Uses the info cached at load and converts the info from this callback only when no load
        // has been seen.
        val displayedAdInfo = this.adInfo ?: adInfo.getWildAdInfo(AdType.BANNER)
        // Reset before the listener call so each display starts a fresh claim; the listener is
        // told whether revenue callbacks drive paid impressions.
        impressionTrigger.reset()
        listener?.onAdDisplayed(displayedAdInfo, impressionTrigger.usesRevenueCallback)
        // When the deadline fires, the display info is reported tagged display_fallback, behind
        // the same claim gate as the revenue path.
        impressionTrigger.armDeadline { notifyPaidImpression(displayedAdInfo, "display_fallback") }
    }

    /**
     * Captures LevelPlay per-impression revenue details and forwards an enriched [WildAdInfo] to the listener.
     *
     * @param data Per-impression revenue data emitted by LevelPlay (may contain nullable fields).
     */
    internal fun onPaidImpression(data: LevelPlayImpressionData) {
        // Ignores the data unless revenue callbacks are enabled, a revenue value is present and a
        // load has cached adInfo; a null precision or creative id keeps the cached value.
        if (!impressionTrigger.usesRevenueCallback) return
        val revenue = data.revenue ?: return
        val info = adInfo ?: return
        val precision = data.precision ?: info.precision
        val creativeId = data.creativeId ?: info.creativeId
        // The raw LevelPlay values are added under lp_ keys, and map addition overwrites any
        // entries of the same name already in internalParams.
        notifyPaidImpression(
            info.copy(
                revenue = revenue,
                precision = precision,
                creativeId = creativeId,
                internalParams = info.internalParams +
                    mapOf(
                        "lp_revenue" to revenue.toString(),
                        "lp_precision" to precision,
                        "lp_creative_id" to creativeId,
                    ).filterValues { it != null } as Map<String, String>,
            ),
            "revenue",
        )
    }

    private fun notifyPaidImpression(
        wildAdInfo: WildAdInfo,
        trigger: String,
    ) {
        // Reports only on a successful claim, and appends the source as impression_trigger so that
        // revenue and display_fallback reports can be told apart.
        if (!impressionTrigger.claim()) return
        listener?.onAdImpressionPaid(
            wildAdInfo.copy(
                internalParams = wildAdInfo.internalParams + ("impression_trigger" to trigger),
            ),
        )
    }

    /**
     * Maps [LevelPlayAdError] to an [AdError.AdPresentationFailed] and forwards it to the listener.
     *
     * @param adInfo The LevelPlay ad info for the ad whose display failed.
     * @param error The LevelPlay presentation error received.
     */
    override fun onAdDisplayFailed(
        adInfo: LevelPlayAdInfo,
        error: LevelPlayAdError,
    ) {
        // Uses the info carried by this callback rather than the cached adInfo.
        listener?.onAdDisplayFailed(AdError.AdPresentationFailed(error.errorMessage), adInfo.getWildAdInfo(AdType.BANNER))
    }

    /**
     * Forwards the click event to the listener with the [WildAdInfo] of the clicked ad.
     *
     * @param adInfo The LevelPlay ad info for the clicked ad.
     */
    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        // Like onAdDisplayFailed, converts the callback's own info rather than reading the cache.
        listener?.onAdClicked(adInfo.getWildAdInfo(AdType.BANNER))
    }
}
