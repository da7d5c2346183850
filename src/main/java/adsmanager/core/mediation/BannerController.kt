/*
 * Keeps one banner ad unit cached, placed and reported for either an activity's content view or a
 * host container. Construction makes the controller the ad's listener, a configuration-change
 * receiver and an activity-lifecycle callback, and starts a session when the gate is open. Show,
 * hide, destroy and config changes then run through presentAfterShowDelay, applyLayout and a
 * coroutine cache loop that issues loads with exponential backoff. Adapter callbacks report cache,
 * display and impression analytics and move lastAdInfo. Layout state (window insets, the measured
 * layout box, the configured position) is recomputed on the UI thread and drives both the view's
 * layout params and the size reported to the delegate, while an optional floor cycle can cover the
 * slot with a floored creative and later hand it back.
 */
package adsmanager.core.mediation

import adsmanager.core.adquality.IAdQualityMonitor
import adsmanager.core.adquality.NoOpAdQualityMonitor
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SessionViewStats
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerDimensions
import adsmanager.core.api.BannerOffset
import adsmanager.core.api.BannerPosition
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.IBannerPlacementConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.debug.BannerBidFloorDebugSnapshot
import adsmanager.core.debug.DebugConsoleScreen
import adsmanager.core.internal.BannerBidFloorCalculator
import adsmanager.core.internal.Clock
import adsmanager.core.internal.ElapsedRealtimeClock
import adsmanager.core.internal.IBidCeilingCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.utils.BannerPositioner
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives one banner: keeps a creative cached, shows it, refreshes it, and survives rotation.
 */
internal class BannerController(
    private val ad: IWildBannerAd,
    private val analytics: IAnalyticsReporter,
    private var adsConfig: WildAdsConfig,
    activity: Activity,
    private val memoryMonitor: IMemoryMonitor,
    private val bidCeilingCalculator: IBidCeilingCalculator,
    private val mediationId: MediationId,
    bannerPreferredPositions: BannerPositions?,
    private var adsDelegate: IAdsDelegate?,
    private val bannerGate: () -> AdError?,
    private val currentActivityProvider: () -> Activity? = { null },
    /** True while a full-screen ad is showing. */
    private val isFullScreenAdShowing: () -> Boolean = { false },
    private val deviceSdkInt: Int = Build.VERSION.SDK_INT,
    val scope: CoroutineScope,
    /** The reporting/config identity for this banner's placement. */
    private val placementId: String = GLOBAL_BANNER_PLACEMENT,
    /**
     * A host container the banner is added into, or null to add the banner to the
     * activity's content view.
     */
    container: ViewGroup? = null,
    /**
     * Desired height in dp for a hosted banner, or null for the format's own height.
     */
    private val hostedHeightDp: Double? = null,
    /** Called when a hosted banner's activity is destroyed. */
    private val onHostDestroyed: (BannerController) -> Unit = {},
    /**
     * Drives the floor cycle for this unit, or null when bid floors are off.
     */
    private val bannerBidFloorCalculator: BannerBidFloorCalculator? = null,
    private val adQuality: IAdQualityMonitor = NoOpAdQualityMonitor,
    /**
     * Clock for the oversized-bitmap reload cooldown.
     */
    private val monotonicClock: Clock = ElapsedRealtimeClock,
) : IWildBannerAdListener,
    Application.ActivityLifecycleCallbacks,
    android.content.BroadcastReceiver() {
    // Passed to the bid ceiling calculator, the memory monitor and analytics, so every banner
    // report and limit check from this controller is keyed by the banner type.
    val adType = AdType.BANNER

    /**
     * The activity the banner is currently attached to. It changes when the banner
     * re-anchors to another activity.
     */
    @Volatile
    private var hostActivity: Activity = activity

    /** Effective config for this placement. Refreshed on `onConfigurationChanged`. */
    private var bannerConfig: IBannerPlacementConfig = adsConfig.getSpecificBannerConfig(placementId)

    /** Non-null hosts the banner inside that container; null places it in the content view. */
    @Volatile
    private var hostContainer: ViewGroup? = container
    // Fixed from the constructor's container argument. It chooses the hosted rules for enablement,
    // height, auto-display and activity destruction even after showHosted swaps hostContainer.
    private val isHosted = container != null

    /** Positions supplied by the game; null falls back to the configured automatic position. */
    @Volatile
    private var gamePositions: BannerPositions? = bannerPreferredPositions

    // A placeholder until the session starts: createBannerViewOpportunity replaces it and is the
    // only path that reports the opportunity start to analytics.
    private var opportunity = BannerViewOpportunity(placementId)

    /** True after the host activity was destroyed with no other activity to re-anchor to. */
    @Volatile
    private var awaitingHost = false

    // The creative whose size is reported to the delegate. Loaded, displayed and paid callbacks
    // set it to the main creative, showFlooredCreative points it at the floor creative, and
    // discardLoadedBanner clears it. While it is null, currentBannerSize reports a zero creative
    // size.
    @Volatile
    internal var lastAdInfo: WildAdInfo? = null

    /** The latest main-unit creative. `lastAdInfo` points to the floor creative while it shows. */
    @Volatile
    private var mainAdInfo: WildAdInfo? = null

    // Set when the floor cycle shows a creative and cleared when the slot returns to the main
    // unit. onFlooredCreativeBlocked attributes a display-stage block to it only while the floored
    // unit is SHOWING.
    private var flooredAdInfo: WildAdInfo? = null

    /** The floored creative's ad unit id and view registered with the ad-quality monitor. */
    private var monitoredFlooredView: Pair<String, View>? = null

    // Becomes true once the cache loop has issued a load on the main thread, not when a creative
    // arrives. While it is true the loop returns without loading again. discardLoadedBanner and
    // destroyBanner clear it.
    @Volatile
    internal var isBannerLoaded = false
    // Drives the view's clickability in applyLayout and onAdLoaded, so the slot takes no clicks
    // before any creative has loaded.
    @Volatile
    private var hasLoadedCreative = false

    // Bridges the floor cycle's events back into this controller's reporting and slot handover.
    private val flooredEvents =
        object : BannerFlooredCycle.Events {
            override fun onFlooredShown(
                adInfo: WildAdInfo,
                floorParams: Map<String, String>,
            ) {
                showFlooredCreative(adInfo, floorParams)
            }

            override fun onFlooredLoadFailed(
                error: AdError,
                floorParams: Map<String, String>,
            ) {
                // A floor load failure is reported as a cache failure with no bid outcome, ceiling
                // or ceiling params, and with the floor params as the extra context.
                analytics.bannerCacheFail(opportunity, error, null, null, null, floorParams)
            }

            override fun onCoverEnded() {
                // The floor creative's cover is over, so lastAdInfo, size reporting and ad-quality
                // monitoring go back to the main unit.
                giveSlotBackToMainUnit()
            }
        }

    /** The floor cycle, built only when a bid floor calculator is supplied. */
    private val flooredCycle: BannerFlooredCycle? =
        bannerBidFloorCalculator?.let {
            // configProvider reads adsConfig on every call, so a config swapped in by
            // onConfigurationChanged reaches the cycle without rebuilding it. hostBlocker lets the
            // cycle ask whether it may show at that moment.
            BannerFlooredCycle(
                ad = ad,
                calculator = it,
                config = { adsConfig.bannerBidFloorConfig },
                hostBlocker = ::flooredHostBlocker,
                scope = scope,
                placementId = placementId,
                events = flooredEvents,
            )
        }

    // The position last applied by configureBannerLayout. The frame-size listener uses it to
    // re-apply the side rotation once the real frame size is known.
    private var configuredPosition: BannerPosition? = null
    val adUnitId: String get() = ad.adUnitId
    // Set by destroyBanner and cleared by startCacheWithBackoff. The cache loop checks it before
    // and after every wait and load, so a destroy stops pending retries.
    private val isStopped = AtomicBoolean(false)
    // Guards against two cache loops at once: launchCacheLoop exits unless it flips this from
    // false to true.
    internal val isCaching = AtomicBoolean(false)

    /** Latches a cache request that arrives while the loop is busy, so it
     *  is not dropped. See [requestCacheWithBackoff]. */
    private val cacheRequested = AtomicBoolean(false)
    // Grows only when a memory-limit skip occurs and returns to 0 after a load is handled. It sets
    // the backoff exponent in cacheWithBackoff.
    internal var retryCount: Int = 0
    // Base of the backoff: the wait is baseDelayMs times 2 to the retryCount, so retry 1 waits 2 s
    // and retry 3 waits 8 s.
    private val baseDelayMs = 1_000L

    /** Upper bound for the exponential retry delay. */
    private val maxDelayMs = 32_000L

    // The intended visibility, set through setBannerVisible so the session tracker stays in step.
    // It can be true before the view is laid out, for example while a delayed show is pending or
    // before the first load is issued.
    internal var isBannerVisible: AtomicBoolean = AtomicBoolean(false)

    /**
     * Bumped on every show or hide. A delayed show remembers the value it was scheduled
     * under, so a stale show does nothing.
     */
    private val showGeneration = AtomicInteger(0)

    // Makes opportunity creation happen once per session across beginBannerSession, showBanner and
    // showHosted. reevaluateBanner resets it after a gate failure destroys the banner, so the next
    // session builds a fresh opportunity.
    private val sessionStarted = AtomicBoolean(false)

    /** True while auto-refresh is paused for a full-screen ad. */
    private val isPausedForFullScreenAd = AtomicBoolean(false)

    /** Whether `bannerAdShown` was already reported for the current visibility window. */
    internal val hasNotifiedBannerShown = AtomicBoolean(false)

    /** The size last reported to the delegate; size callbacks fire only on change. */
    private var reportedSize: BannerAdSize? = null

    /** The last insets delivered to the banner and the system bars seen as visible. */
    private var dispatchedInsets: WindowInsetsCompat? = null
    // The bar types taken as visible. onWindowInsets reuses this value instead of re-reading
    // visibility on every dispatch, and only the settle runnable, which runs 500 ms after the
    // window gains focus, replaces it. A brief change in bar visibility during a focus change
    // therefore does not move the banner. stopWatchingWindowFocus clears it.
    private var settledBars: Int? = null

    /** The view whose viewTreeObserver currently observes window focus, or null. */
    private var windowFocusHost: View? = null
    // Tappable-bar and cutout insets the banner avoids at top and bottom. It only changes through
    // onSystemInsetsChanged, which relays out when the value differs.
    @Volatile private var systemInsets: Insets = Insets.NONE

    /**
     * Side cutout depth for a left/right placement, held apart from [systemInsets].
     */
    @Volatile private var sideCutout: Insets = Insets.NONE

    /** The banner's parent view, watched for layout changes. */
    private var layoutBoxHost: View? = null
    // Cached result of measureLayoutBox. Null makes layoutBoxOnScreen measure again. It is
    // refreshed when the parent's bounds change and cleared when the banner moves to another host.
    @Volatile private var laidOutBox: LayoutBox? = null

    /**
     * Re-measures the layout box when the banner's parent moves or resizes.
     */
    private val bannerLayoutChangeListener = View.OnLayoutChangeListener { _, l, t, r, b, oldL, oldT, oldR, oldB ->
        if (l != oldL || t != oldT || r != oldR || b != oldB) {
            // Re-measure first, so the layout and reported offset below use the parent's new
            // bounds instead of the stale cached box.
            refreshLayoutBox()
            if (isBannerVisible.get()) {
                updateLayout()
            } else {
                announceSizeOfLaidOutBanner()
            }
        }
    }

    /**
     * The banner view whose frame size is watched; a side banner's draw transform is
     * re-applied whenever its frame size changes.
     */
    private var bannerFrameHost: View? = null
    // Reacts only to a change in the banner frame's own width or height; a plain move keeps the
    // current transform.
    private val bannerFrameSizeListener =
        View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val width = right - left
            val height = bottom - top
            if (width != oldRight - oldLeft || height != oldBottom - oldTop) {
                // A frame with zero width or height has not been measured yet, and a transform
                // built from it would put the side strip in the wrong place.
                if (width > 0 && height > 0) {
                    configuredPosition?.let { applyDrawTransform(view, it, width, height) }
                }
            }
        }

    // Platform level used by the bar-visibility helpers. It is kept apart from deviceSdkInt, which
    // only gates the corner cutout check.
    internal var platformSdkInt: Int = Build.VERSION.SDK_INT

    /**
     * When the banner's window regains focus, re-reads the system bars after a short delay.
     */
    private val onWindowFocus =
        ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (hasFocus) {
                // Regaining focus is when hidden bars can reappear, so the visible bars are
                // re-read once the 500 ms settle delay passes.
                scheduleBarsSettle(ad.view)
            }
        }

    // Runs 500 ms after the latest insets or focus change and replaces settledBars with the
    // current visibility, then recomputes the avoided insets from the last dispatched insets.
    private val settleSystemBars =
        Runnable {
            val view = ad.view
            val insets = dispatchedInsets
            // Without dispatched insets there is nothing to recompute, and a window that lost
            // focus again may still be showing transient bars, so the cached visibility is kept.
            if (insets == null || !view.hasWindowFocus()) {
                return@Runnable
            }
            val bars = visibleBars(insets)
            settledBars = bars
            onSystemInsetsChanged(bannerInsetsFrom(insets, barsOnScreen(insets, visible = bars)), sideCutoutFrom(insets))
        }

    // Wall-clock time of the last reported impression, used for the idle time in bannerViewStart.
    // A new opportunity clears it, so the opportunity's first impression reports a null idle.
    private var lastImpressionTimestamp: Long? = null

    /** The ceiling pushed with the latest request and the one in force when the creative loaded. */
    @Volatile private var pushedBidCeiling: Double? = null
    // Snapshot of pushedBidCeiling taken in onAdLoaded. The next pushBidCeiling overwrites
    // pushedBidCeiling right after the load, so display and paid callbacks attach this snapshot to
    // their adInfo instead.
    @Volatile private var loadedBidCeiling: Double? = null

    /** The adaptive width last published to the adapter. */
    private var lastAdaptiveWidthDp: Int? = null
    // Guards the compare-and-set of lastAdaptiveWidthDp in pushAdaptiveWidth and its read in
    // slotWidthDp, which may run on different threads.
    private val adaptiveSpanLock = Any()

    /** True while the host activity is stopped. */
    @Volatile
    private var hostStopped = false

    /**
     * Earliest time for the next main-unit load after an oversized-bitmap discard.
     */
    @Volatile
    private var oversizedBitmapReloadNotBeforeMs: Long? = null

    // Monotonic time of the last load issued after an oversized-bitmap discard. The next discard
    // schedules its reload 15 s after this.
    private var lastOversizedBitmapReloadMs: Long? = null

    /**
     * For a hosted banner, false only when its placement config explicitly disables it.
     */
    private fun isPlacementEnabled(): Boolean =
        if (isHosted) {
            // A hosted placement with no config entry counts as enabled; only an explicit enabled
            // = false turns it off.
            adsConfig.bannerPlacementConfigs[placementId]?.enabled != false
        } else {
            bannerConfig.enabled
        }

    init {
        // The listener is set before anything can trigger a load, so no adapter callback is lost.
        ad.setListener(this)
        warnIfCornerCapIgnored()

        // A system configuration change, such as a rotation, arrives through onReceive, which
        // relays out the visible banner and may reload an adaptive one.
        hostActivity.registerReceiver(this, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))

        // Lifecycle callbacks for every activity in the app let the banner follow its host through
        // stop, destroy and re-anchoring. release undoes this registration.
        hostActivity.application.registerActivityLifecycleCallbacks(this)

        // The session starts right away only while the gate is open.
        if (bannerGate() == null) beginBannerSession()
    }

    // Hosted banners never display themselves; only content-view banners follow the configured
    // automatic display.
    private val automaticDisplay: Boolean get() = !isHosted && bannerConfig.enableAutomaticDisplay

    /** The game's positions, or the configured automatic position for every orientation. */
    private val activePositions: BannerPositions
        get() = gamePositions ?: BannerPositions.all(bannerConfig.automaticPosition)

    // Exposes the live opportunity so reevaluateBanner can report it after destroyBanner tears the
    // banner down.
    internal val currentOpportunity: BannerViewOpportunity get() = opportunity

    // The creative size is reported as zero until a creative has been tracked in lastAdInfo, even
    // if the adapter already reports a size.
    private fun currentBannerSize(): BannerAdSize =
        BannerAdSize(
            creative = if (lastAdInfo == null) BannerDimensions.ZERO else ad.creativeSize ?: BannerDimensions.ZERO,
            displayed = displayedDimensions(),
            offset = displayedOffset(),
        )

    /**
     * The banner's displayed size, or null while no loaded banner is visible.
     */
    internal val displayedBannerSize: BannerAdSize?
        get() = if (isBannerVisible.get() && isBannerLoaded) currentBannerSize() else null

    /**
     * Layout metadata sent with banner cache and impression reports.
     */
    private fun bannerLayoutAnalyticsParams(): MutableMap<String, String> {
        // Starts from the adapter's own layout params and adds format, creative size and slot
        // width.
        val params = ad.layoutAnalyticsParams().toMutableMap()
        params["banner_format"] = ad.bannerFormatName
        // Creative dimensions are added only when both are positive. For example, a 320.4 x 50.0
        // creative is reported as 320 and 50.
        ad.creativeSize?.takeIf { it.width > 0.0 && it.height > 0.0 }?.let { creative ->
            params["banner_width"] = creative.width.roundToInt().toString()
            params["banner_height"] = creative.height.roundToInt().toString()
        }
        // For an adaptive banner this stays absent until pushAdaptiveWidth has published a width.
        slotWidthDp()?.let { params["banner_slot_width_dp"] = it.toString() }
        return params
    }

    /** The requested adaptive width, or the fixed format's slot width. */
    private fun slotWidthDp(): Int? =
        if (ad.isAdaptive) synchronized(adaptiveSpanLock) { lastAdaptiveWidthDp } else ad.formatSlotWidthDp.roundToInt()

    private fun loadedBannerSize(): BannerAdSize {
        // Locks on the controller, like announceBannerSize and resetAnnouncedSize, so the
        // displayed size and offset read here come from the same report.
        synchronized(this) {
            val reported = reportedSize
            return BannerAdSize(
                creative = ad.creativeSize ?: BannerDimensions.ZERO,
                displayed = reported?.displayed ?: BannerDimensions.ZERO,
                offset = reported?.offset ?: BannerOffset.ZERO,
            )
        }
    }

    /**
     * The banner slot's dimensions in its unrotated orientation, capped to the available
     * span and raised to the served height when one is configured.
     */
    private fun bannerSlot(): BannerDimensions {
        // Pixel sizes come from the host activity's density, so they follow a re-anchor to another
        // activity.
        val density = hostActivity.resources.displayMetrics.density
        val slot =
            if (ad.isAdaptive) {
                // The adaptive width is the smaller of what the adapter reports and the span
                // requested, so a wider creative never overflows the requested span.
                val span = requestedAdaptiveSpanPx()
                val width = min(ad.adaptiveContentWidthPx() ?: span, span)
                // Without a reported height, a 50 dp strip is assumed.
                val height = ad.adaptiveContentHeightPx() ?: (density * 50.0).toInt()
                BannerDimensions.ofPx(width, height, density)
            } else {
                fixedSlot(density)
            }
        // Capped to the box's long side. For example, a fixed 320x50 dp slot at density 3 is 960
        // px wide and becomes 900 px in a 900 px box.
        val cappedWidthPx = min(slot.widthPx, spanLimitPx())
        // A configured served height replaces the slot's height; the width stays capped.
        val desiredHeightPx = servedHeightPx(density)
        return BannerDimensions.ofPx(cappedWidthPx, desiredHeightPx ?: slot.heightPx, density)
    }

    /**
     * The desired height in px, never below the format's height, or null when none is set.
     */
    private fun servedHeightPx(density: Float): Int? {
        // A hosted banner uses its own desired height and ignores the placement's configured one;
        // a missing value counts as 0.
        val desiredDp = if (isHosted) hostedHeightDp ?: 0.0 else bannerConfig.bannerHeightDp
        // Zero or negative means no desired height, so callers keep the format's height.
        if (desiredDp <= 0.0) return null
        // For example, a 40 dp request on a 50 dp format at density 2 gives max(40, 50) x 2 = 100
        // px.
        return (max(desiredDp, ad.formatSlotHeightDp) * density).toInt()
    }

    /** The length available along the banner's long side, in px. */
    private fun spanLimitPx(): Int {
        val box = layoutBoxOnScreen()
        // A side banner is rotated, so its long side runs along the box height.
        return if (runsAlongHeight()) box.heightPx else box.widthPx
    }

    /** True when the banner is rotated to run along the screen's height. */
    private fun runsAlongHeight(): Boolean =
        if (isHosted) isHostedSlotRotated() else BannerPositioner.isSide(currentPosition())

    // Without a host container nothing is rotated.
    private fun isHostedSlotRotated(): Boolean = hostContainer?.let { isRotatedSlot(it) } ?: false

    /** The fixed format's slot, or 320x50 dp when the adapter reports none. */
    private fun fixedSlot(density: Float): BannerDimensions =
        ad.fixedSlotSize ?: BannerDimensions.ofDp(320.0, 50.0, density)

    /**
     * The span requested for an adaptive banner: the host container's longer side less its
     * edge margins, or the positioner's span, capped in corners.
     */
    private fun requestedAdaptiveSpanPx(): Int {
        // A hosted adaptive banner spans the container's longer side less a margin at each end.
        // For example, a 1080x300 px slot with a 24 px margin requests 1032 px.
        hostContainer?.let { ancestor ->
            val available = slotSizePx(ancestor)
            if (available != null) {
                val side = maxOf(available.first, available.second)
                return side - hostedEdgeMarginPx() * 2
            }
        }
        // Real metrics include the areas under the system bars, so the span follows the whole
        // display.
        val screen = realDisplayMetrics()
        val screenW = screen.widthPixels
        val screenH = screen.heightPixels
        val span =
            BannerPositioner.adaptiveSpan(
                width = screenW,
                height = screenH,
                position = currentPosition(),
                fullEdgeSpanFamily = bannerConfig.fullEdgeSpanFamily,
            )
        // The corner cap only narrows the span, never widens it.
        val cap = cornerSpanCapPx(screenW)
        return if (cap != null) min(span, cap) else span
    }

    /** Warns when cornerWidthCapFraction is neither 1.0 nor inside (0, 1). */
    private fun warnIfCornerCapIgnored() {
        // Called at construction and on every config change, so each new config with a value
        // outside the range is logged once.
        val fraction = bannerConfig.cornerWidthCapFraction

        // 1.0 means no cap.
        if (fraction == 1.0 || (fraction > 0.0 && fraction < 1.0)) return

        WildLogger.log("[Config] ignoring cornerWidthCapFraction outside 0 to 1 value=$fraction", LogLevel.WARNING)
    }

    /** The corner width cap in px for corner positions, or null when no cap applies. */
    private fun cornerSpanCapPx(screenWidth: Int): Int? {
        val fraction = bannerConfig.cornerWidthCapFraction
        // Values at or outside the bounds, including 1.0, mean no cap.
        if (fraction <= 0.0 || fraction >= 1.0) return null
        val position = currentPosition()
        if (!BannerPositioner.isCorner(position)) return null
        // Never below 320 dp.
        val proportional = (screenWidth * fraction).toInt()
        val floorPx = (320.0 * hostActivity.resources.displayMetrics.density).toInt()
        return max(proportional, floorPx)
    }

    /** Adaptive slot width in dp, or 0 when the density is unusable. */
    private fun adaptiveSpanDp(): Int {
        // A non-positive density would make the division meaningless, and returning 0 makes
        // pushAdaptiveWidth skip publishing.
        val density = hostActivity.resources.displayMetrics.density
        if (density <= 0f) return 0
        // Truncates, so 1080 px at density 2.75 gives 392 dp.
        return (requestedAdaptiveSpanPx() / density).toInt()
    }

    /** Reads the current bid ceiling and pushes it into the adapter. */
    private fun pushBidCeiling() {
        // The ceiling is recomputed on each push and remembered, so onAdLoaded can snapshot the
        // value the finished request carried.
        pushedBidCeiling = bidCeilingCalculator.calculateBidCeiling(adType, ad.adUnitId)
        ad.setBidCeiling(pushedBidCeiling)
    }

    /**
     * Pushes the ceiling, then loads, unless an oversized-bitmap cooldown is pending. When a
     * floored unit is active, the slot is released for the main load on the UI thread.
     */
    private fun loadWithBidCeiling() {
        // While an oversized-bitmap cooldown is pending no load is issued. The cache loop clears
        // the pending time before calling this, so only loads from other paths are dropped.
        if (oversizedBitmapReloadNotBeforeMs != null) return
        pushBidCeiling()
        // With an active floored unit, releasing the slot and loading run together on the UI
        // thread, so the floor cycle gives up the slot before the main load starts.
        if (ad.hasFlooredUnit && ad.flooredUnitState != FlooredUnitState.NONE) {
            hostActivity.runOnUiThread {
                flooredCycle?.releaseSlotForMainLoad()
                ad.load()
            }
        } else {
            ad.load()
        }
    }

    /**
     * Publishes the adaptive width to the adapter.
     *
     * @return true only when the width changed.
     */
    private fun pushAdaptiveWidth(): Boolean {
        // Only an adaptive banner with a usable width publishes one; fixed formats and a zero span
        // report no change.
        if (!ad.isAdaptive) return false
        val dp = adaptiveSpanDp()
        if (dp <= 0) return false
        // Only the compare-and-set is locked; the adapter call below runs outside the lock.
        synchronized(adaptiveSpanLock) {
            val current = lastAdaptiveWidthDp
            // For example, if the last width was 392 dp and the new one is still 392, this returns
            // false and callers skip the reload. A rotation to 850 dp publishes 850 and returns
            // true.
            if (current != null && dp == current) return false
            lastAdaptiveWidthDp = dp
        }
        ad.setAdaptiveContentWidthDp(dp)
        WildLogger.log("[Banner] adaptive span requested span_dp=$dp", LogLevel.DEBUG)
        return true
    }

    /** The slot as displayed, with width and height swapped for rotated banners. */
    private fun displayedDimensions(): BannerDimensions {
        val slot = bannerSlot()
        // Reported dimensions follow the banner as seen on screen, so a side banner reports its
        // height as width.
        return if (runsAlongHeight()) slot.swapped() else slot
    }

    /** Insets honored for the current placement setting. */
    private fun effectiveSystemInsets(): Insets =
        if (bannerConfig.avoidTappableInsets) systemInsets else Insets.NONE

    /**
     * The side edge's inset for [position]: the larger of the bar inset and the side cutout
     * (unless the side banner may sit under the cutout).
     */
    private fun sideEdgeInsetPx(
        position: BannerPosition,
        insets: Insets,
    ): Int {
        // For example, with no left bar inset and an 80 px left cutout, a LEFT banner is inset 80
        // px unless sideBannerUnderCutout is set, in which case it is inset 0.
        val cutout = if (bannerConfig.sideBannerUnderCutout) Insets.NONE else sideCutout
        return if (position == BannerPosition.LEFT) {
            max(insets.left, cutout.left)
        } else {
            max(insets.right, cutout.right)
        }
    }

    /**
     * Extra gap between the banner and its edge. Without a configured gap, side banners in
     * landscape use the side gap setting.
     */
    private fun edgeGapPx(position: BannerPosition): Int {
        val density = hostActivity.resources.displayMetrics.density
        val gapDp =
            if (bannerConfig.bannerEdgeGap > 0.0) {
                bannerConfig.bannerEdgeGap
            } else {
                // The side gap applies only to a side banner in landscape; everything else gets no
                // gap.
                if (!BannerPositioner.isSide(position) || hostActivity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    return 0
                }
                bannerConfig.sideBannerEdgeGap
            }
        // For example, an 8 dp side gap at density 2 is 16 px.
        return (gapDp * density).toInt()
    }

    /**
     * Horizontal shift that moves a corner banner clear of display-cutout rects overlapping
     * its slot; 0 below API 28 or when nothing overlaps.
     */
    private fun cornerCutoutInsetPx(
        position: BannerPosition,
        slot: BannerDimensions,
    ): Int {
        // Only corner positions on API 28 and later are checked; a missing window, cutout or rect
        // list means no shift.
        if (!BannerPositioner.isCorner(position) || deviceSdkInt < Build.VERSION_CODES.P) return 0
        val cutout = hostActivity.window?.decorView?.rootWindowInsets?.displayCutout ?: return 0
        val rects = cutout.boundingRects.takeIf { it.isNotEmpty() } ?: return 0
        val gap = edgeGapPx(position)
        val box = layoutBoxOnScreen()
        val safeInsets = effectiveSystemInsets()
        // The slot's rectangle is rebuilt where the corner banner would sit before any shift,
        // using the same insets and gap as the layout.
        val left =
            if (position == BannerPosition.TOP_RIGHT) {
                box.leftPx + box.widthPx - slot.widthPx - safeInsets.right - gap
            } else {
                box.leftPx + safeInsets.left + gap
            }
        val right = left + slot.widthPx
        val top = box.topPx + safeInsets.top + gap
        val bottom = top + slot.heightPx
        var overlapDepth = 0
        for (rect in rects) {
            if (left < rect.right && right > rect.left && top < rect.bottom && bottom > rect.top) {
                // The depth is how far the banner must move inward to clear the rect. For example,
                // a TOP_RIGHT slot spanning 1440..2400 px that overlaps a cutout starting at 2200
                // px has a depth of 200 px.
                val overlap = if (position == BannerPosition.TOP_RIGHT) right - rect.left else rect.right - left
                overlapDepth = max(overlapDepth, overlap)
            }
        }
        // No overlapping rect means the banner stays at its corner.
        if (overlapDepth <= 0) return 0
        // Never shift past the opposite edge.
        val roomToOppositeEdge = if (position == BannerPosition.TOP_RIGHT) left - (box.leftPx + safeInsets.left + gap) else (box.leftPx + box.widthPx - safeInsets.right - gap) - right
        // The shift is limited to the room before the opposite edge. In the example above the room
        // is 1440 px, so the full 200 px shift applies.
        return min(overlapDepth, max(0, roomToOppositeEdge))
    }

    /** The banner's on-screen origin. */
    private fun displayedOffset(): BannerOffset {
        // Computes the banner's on-screen origin the same way configureBannerLayout places it,
        // without reading the view, so the reported offset matches the layout params.
        val density = hostActivity.resources.displayMetrics.density
        val box = layoutBoxOnScreen()
        val slot = bannerSlot()
        val position = currentPosition()
        val safeInsets = effectiveSystemInsets()
        val gap = edgeGapPx(position)
        val cutoutShift = cornerCutoutInsetPx(position, slot)
        val (leftOffset, topOffset) =
            when (position) {
                // For example, with a 1080 px box and a 960 px slot, a TOP banner's left offset is
                // 60 px, and its top is the top inset plus the gap.
                BannerPosition.TOP -> {
                    ((box.widthPx - slot.widthPx) / 2) to (safeInsets.top + gap)
                }
                BannerPosition.BOTTOM -> {
                    ((box.widthPx - slot.widthPx) / 2) to (
                        box.heightPx - slot.heightPx - safeInsets.bottom - gap
                    )
                }
                // A side banner is rotated, so its vertical centering uses the slot width, and its
                // horizontal distance from the edge uses the slot height.
                BannerPosition.LEFT -> {
                    (sideEdgeInsetPx(position, safeInsets) + gap) to ((box.heightPx - slot.widthPx) / 2)
                }
                BannerPosition.RIGHT -> {
                    (box.widthPx - slot.heightPx - sideEdgeInsetPx(position, safeInsets) - gap) to ((box.heightPx - slot.widthPx) / 2)
                }
                BannerPosition.TOP_RIGHT -> {
                    (box.widthPx - slot.widthPx - safeInsets.right - gap - cutoutShift) to (safeInsets.top + gap)
                }
                BannerPosition.TOP_LEFT -> {
                    (safeInsets.left + gap + cutoutShift) to (safeInsets.top + gap)
                }
            }
        // Adds the box origin so the offset is in screen coordinates rather than relative to the
        // parent.
        return BannerOffset.ofPx(box.leftPx + leftOffset, box.topPx + topOffset, density)
    }

    /** The box the banner is laid out in, in screen pixels. */
    private fun layoutBoxOnScreen(): LayoutBox = laidOutBox ?: measureLayoutBox()

    /** Prefers the banner's laid-out parent, then the decor view, then the display metrics. */
    private fun measureLayoutBox(): LayoutBox {
        // A laid-out parent gives the exact box. A hosted parent that has not been laid out yet
        // falls back to the container's slot size, placed at the origin.
        val host = ad.view.parent as? View
        if (host != null) {
            if (host.width > 0 && host.height > 0) return boxOnScreen(host)
            if (isHosted) {
                slotSizePx(host)?.let { return LayoutBox(0, 0, it.first, it.second) }
            }
        }
        val decor = hostActivity.window.decorView
        if (decor.width <= 0 || decor.height <= 0) {
            // Not laid out yet: fall back to the display metrics rather than an empty box.
            return with(hostActivity.resources.displayMetrics) {
                LayoutBox(0, 0, widthPixels, heightPixels)
            }
        }
        // Measures from the decor view when the banner has no usable parent.
        return boxOnScreen(decor)
    }

    private fun refreshLayoutBox() {
        laidOutBox = measureLayoutBox()
    }

    private fun boxOnScreen(anchor: View): LayoutBox =
        IntArray(2).let {
            anchor.getLocationOnScreen(it)
            LayoutBox(it[0], it[1], anchor.width, anchor.height)
        }

    /**
     * Starts the banner session once; later calls only present an automatic banner that is
     * not visible yet.
     */
    private fun beginBannerSession() {
        // Only the first call creates and starts the opportunity. It also marks an automatic
        // banner visible and starts caching when auto-cache is on.
        if (sessionStarted.compareAndSet(false, true)) {
            opportunity = createBannerViewOpportunity()
            if (automaticDisplay) {
                // This only sets the visibility flag; the view is laid out later, by the cache
                // loop after it issues a load.
                setBannerVisible(true)
            }
            if (adsConfig.effectiveCacheConfig().autoCacheBanner) {
                startCacheWithBackoff()
            }
        } else if (automaticDisplay && !isBannerVisible.get()) {
            presentAfterShowDelay()
        }
    }

    /**
     * Builds a fresh, started [BannerViewOpportunity].
     */
    private fun createBannerViewOpportunity(): BannerViewOpportunity {
        // A new opportunity starts with no previous impression, so its first bannerViewStart has a
        // null idle time.
        lastImpressionTimestamp = null
        val opportunity = BannerViewOpportunity(placementId)
        analytics.bannerViewOpportunityStart(opportunity)
        return opportunity
    }

    // ---- Activity lifecycle ----
    override fun onActivityStarted(activity: Activity) {
        // Returning to the foreground lifts the "app in background" block and lets the floor cycle
        // try again.
        if (activity === hostActivity) {
            hostStopped = false
            flooredCycle?.onHostAvailable()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Re-anchoring applies only to a content-view banner whose host was destroyed, when a
        // different, eligible activity resumes with no full-screen ad on screen.
        if (isHosted ||
            !awaitingHost ||
            activity === hostActivity ||
            isFullScreenAdShowing() ||
            !canHostBanner(activity)
        ) {
            return
        }
        // The previous host was destroyed with nothing to move to: re-anchor here.
        awaitingHost = false
        adoptHost(activity)
    }

    /**
     * Whether [activity] may host this banner: ad underlays and the debug console may not.
     */
    private fun canHostBanner(activity: Activity): Boolean = activity !is AdUnderlayActivity && activity !is DebugConsoleScreen

    /**
     * Re-anchors the banner and its configuration-change receiver to [newHost].
     */
    private fun adoptHost(newHost: Activity) {
        // The receiver moves to the new host; callers unregister it from the old one beforehand.
        WildLogger.log("[Banner] re-anchoring the banner to the current activity", LogLevel.WARNING)
        hostActivity = newHost
        hostStopped = false
        newHost.registerReceiver(this, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
        // A destroyed banner is not moved.
        if (isStopped.get()) return
        moveBannerToHost()
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity === hostActivity) {
            // A stop caused by a configuration change leaves the host in place; any other stop
            // counts as going to the background and resets the floor cycle.
            if (!activity.isChangingConfigurations) {
                hostStopped = true
                flooredCycle?.reset(true)
            }
            if (!activity.isChangingConfigurations && !isFullScreenAdShowing()) {
                // When another eligible activity is current and no full-screen ad is showing, the
                // banner follows it right away instead of waiting for this one to return.
                currentActivityProvider()?.takeIf { it !== activity && canHostBanner(it) }?.let { next ->
                    runCatching { activity.unregisterReceiver(this) }
                    adoptHost(next)
                }
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity !== hostActivity) return

        // A hosted banner leaves cleanup to its owner and keeps its own state unchanged.
        if (isHosted) {
            onHostDestroyed(this)
            return
        }

        // Unregistering throws when the receiver is not registered with this activity, so the
        // failure is swallowed.
        runCatching { activity.unregisterReceiver(this) }

        // Move to the current activity when there is one that may host the banner.
        val next =
            if (!activity.isChangingConfigurations && !isFullScreenAdShowing()) {
                currentActivityProvider()?.takeIf { it !== activity && canHostBanner(it) }
            } else {
                null
            }
        if (next != null) {
            adoptHost(next)
        } else {
            // No host yet: pause until a resumed activity adopts the banner.
            awaitingHost = true
            if (ad.isAutoRefreshActive) {
                ad.stopAutoRefresh()
                analytics.bannerPauseAutoRefresh(opportunity)
            }
            flooredCycle?.reset(true)
            ad.onBannerDetached()
        }
    }

    /** Detaches the banner from its old parent and lays it out again on the current host. */
    private fun moveBannerToHost() {
        // All view work runs on the new host's UI thread.
        hostActivity.runOnUiThread {
            val adView = ad.view
            stopWatchingWindowFocus()
            (adView.parent as? ViewGroup)?.removeView(adView)
            layoutBoxHost?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
            layoutBoxHost = null
            // The old box belongs to the previous window, so it is cleared and measured again.
            laidOutBox = null
            applyLayout(isBannerVisible.get())
            if (isBannerVisible.get()) {
                // Auto-refresh is reattached only when the banner is meant to be visible.
                attachBannerReportingAutoRefresh()
            }
            flooredCycle?.onHostAvailable()
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) {
    }

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Relays out only a visible banner that has a parent; others pick up the new configuration
        // at their next show.
        val view = ad.view
        if (view.parent != null && isBannerVisible.get()) {
            // Posting defers the work until the view has the new configuration's resources, and
            // the condition is checked again because the banner may be hidden or detached before
            // the runnable runs.
            view.post {
                if (view.parent != null && isBannerVisible.get()) {
                    refreshLayoutBox()
                    if (isHosted) {
                        configureHostedLayout(view)
                    } else {
                        configureBannerLayout(view)
                    }
                    view.requestLayout()
                    // Reports the new size or offset to the delegate if either changed.
                    announceSizeOfLaidOutBanner()
                    // An adaptive banner reloads when its width changed.
                    if (pushAdaptiveWidth()) loadWithBidCeiling()
                }
            }
        }
    }

    // ---- IWildBannerAdListener ----
    override fun onAdImpressionPaid(adInfo: WildAdInfo) {
        // With a floored unit, the slot's state is touched only on the UI thread, where the floor
        // cycle runs.
        onSlotThread {
            mainAdInfo = adInfo
            lastAdInfo = adInfo
            adInfo.bidCeiling = loadedBidCeiling
            bidCeilingCalculator.recordLatestECPMPaid(adType, adInfo.ecpm)
            reportImpression(adInfo)
            // Tells the floor cycle that the main creative's paid impression has been reported.
            flooredCycle?.onMainImpressionPaid()
        }
    }

    override fun onAdLoaded(adInfo: WildAdInfo) {
        mainAdInfo = adInfo
        lastAdInfo = adInfo
        ImpressionSessionTracker.recordBannerLoaded()
        // Snapshot before the push below replaces pushedBidCeiling with the ceiling for the next
        // request.
        loadedBidCeiling = pushedBidCeiling
        adInfo.bidCeiling = loadedBidCeiling
        // The cached eCPM goes to the ceiling calculator before the next ceiling is computed.
        bidCeilingCalculator.recordCeilingEcpmCached(adType, adInfo.ecpm)
        pushBidCeiling()
        hasLoadedCreative = true
        // Clickability is changed on the UI thread because this callback may arrive on another
        // thread.
        hostActivity.runOnUiThread { ad.view.isClickable = hasLoadedCreative }

        analytics.bannerCacheSuccess(
            opportunity,
            adInfo,
            ad.lastApsBidOutcome,
            bannerLayoutAnalyticsParams(),
            bidCeilingCalculator.getParams(ad.adUnitId),
        )
        // The main creative's view is handed to the ad-quality monitor as soon as it is cached.
        adQuality.monitorBanner(adInfo, opportunity, ad.mainAdView(), ad.displayedAd())
        adsDelegate?.bannerAdLoaded(adInfo, opportunity.placementName, loadedBannerSize())

        // If the memory limit is now reached while auto-refresh runs, checkMemoryLimit discards
        // this banner and restarts caching.
        checkMemoryLimit()

        // An adaptive creative's size is known only now.
        if (ad.isAdaptive && isBannerVisible.get()) {
            updateLayout()
        }
    }

    override fun onAdLoadFailed(error: AdError) {
        // The failure report carries the ceiling sent with the failed request.
        analytics.bannerCacheFail(
            opportunity,
            error,
            ad.lastApsBidOutcome,
            pushedBidCeiling,
            bidCeilingCalculator.getParams(ad.adUnitId),
        )
        adsDelegate?.bannerAdFailedToLoad(error, opportunity.placementName)

        // A failure also triggers the memory check, which can discard a banner that is still
        // auto-refreshing.
        checkMemoryLimit()
    }

    /**
     * A main-unit creative is on screen. While its paid impression is still pending only the
     * display is reported; otherwise the impression is reported right away.
     */
    override fun onAdDisplayed(
        adInfo: WildAdInfo,
        paidImpressionPending: Boolean,
    ) {
        // Runs on the slot's thread so it cannot interleave with floor cycle updates.
        onSlotThread {
            flooredCycle?.onMainCreativeDisplayed()
            mainAdInfo = adInfo
            lastAdInfo = adInfo
            adInfo.bidCeiling = loadedBidCeiling
            // When the paid impression is still pending, only the display is reported now, and
            // onAdImpressionPaid reports the impression later, so each impression is counted once.
            if (paidImpressionPending) {
                analytics.bannerViewDisplay(opportunity, adInfo, bannerLayoutAnalyticsParams())
            } else {
                // A display with no pending paid callback counts as the paid impression, so its
                // eCPM goes to the ceiling calculator here.
                bidCeilingCalculator.recordLatestECPMPaid(adType, adInfo.ecpm)
                reportImpression(adInfo)
                flooredCycle?.onMainImpressionPaid()
            }
            // The size is announced on every display, so the first display sends bannerAdShown and
            // later size changes send bannerAdResized.
            announceBannerSize(adInfo)
            adsDelegate?.adImpression(adInfo, opportunity.placementName)
        }
    }

    // Floor events are moved onto the UI thread, where the floor cycle's state is read and
    // changed.
    override fun onFlooredAdLoaded(adInfo: WildAdInfo) =
        hostActivity.runOnUiThread { flooredCycle?.onFlooredLoaded(adInfo) }

    override fun onFlooredAdLoadFailed(
        error: AdError,
        bidFloor: Double,
    ) = hostActivity.runOnUiThread { flooredCycle?.onFlooredLoadFailed(error, bidFloor) }

    override fun onFlooredAdDisplayed(adInfo: WildAdInfo) {
        hostActivity.runOnUiThread {
            // Floored creatives carry no bid ceiling in their reports.
            adInfo.bidCeiling = null
            // A floor creative that is no longer SHOWING is still reported as an impression but
            // does not take over lastAdInfo or the reported size.
            val isShowing = ad.flooredUnitState == FlooredUnitState.SHOWING
            // Only a floor creative that is currently showing owns the reported size.
            if (isShowing) lastAdInfo = adInfo
            reportImpression(adInfo)
            if (isShowing) announceBannerSize(adInfo)
            adsDelegate?.adImpression(adInfo, opportunity.placementName)
        }
    }

    override fun onFlooredCreativeBlocked(block: CreativeBlock) {
        hostActivity.runOnUiThread {
            val shownAdInfo = flooredAdInfo
            // A block is attributed to the shown floor creative only at display stage while the
            // floored unit is SHOWING; otherwise it is reported without ad info.
            val adInfo =
                if (shownAdInfo != null &&
                    ad.flooredUnitState == FlooredUnitState.SHOWING &&
                    block.stage == CreativeBlockStage.DISPLAY
                ) {
                    shownAdInfo
                } else {
                    null
                }
            // With no floored unit id, an empty string is reported.
            analytics.creativeBlocked(block, mediationId, adType, ad.flooredAdUnitId ?: "", adInfo)
            if (block.incident.cause == CreativeBlockCause.OVERSIZED_BITMAP) {
                logOversizedBitmapDiscard(block.incident)
            } else {
                WildLogger.log("[Banner] floored creative blocked by appharbr stage=${block.stage}", LogLevel.INFO)
            }
            // The floor cycle learns of the block after it has been reported and logged.
            flooredCycle?.onFlooredCreativeBlocked()
        }
    }

    /** Runs [block] on the UI thread when a floored unit is present, otherwise inline. */
    private fun onSlotThread(block: () -> Unit) {
        // Without a floored unit the callback runs on the caller's thread.
        if (ad.hasFlooredUnit) hostActivity.runOnUiThread(block) else block()
    }

    /** Reports an impression along with the time since the previous one. */
    private fun reportImpression(adInfo: WildAdInfo) {
        // Idle time is measured from the previous impression. For example, impressions at 10 000
        // and 40 000 ms give 30 000 ms; the first impression gives null.
        val idle = lastImpressionTimestamp?.let { System.currentTimeMillis() - it }
        ImpressionSessionTracker.countSessionView(AdType.BANNER)
        // Session stats are captured after this view is counted.
        val sessionViewStats = SessionViewStats.capture(AdType.BANNER)
        ImpressionSessionTracker.recordBannerImpression()
        ImpressionSessionTracker.recordBannerRevenue(adInfo.revenue)
        analytics.bannerViewStart(opportunity, adInfo, idle, sessionViewStats, bannerLayoutAnalyticsParams())
        lastImpressionTimestamp = System.currentTimeMillis()
        // The floor calculator learns of every impression, main or floored.
        bannerBidFloorCalculator?.recordImpression(adInfo)
    }

    override fun onAdDisplayFailed(
        error: AdError,
        adInfo: WildAdInfo,
    ) {
        analytics.bannerViewFail(opportunity, error, adInfo)
    }

    override fun onAdClicked(adInfo: WildAdInfo) {
        analytics.bannerViewClick(opportunity, adInfo)
    }

    /** Why the floor cycle may not show now, or null when it may. */
    private fun flooredHostBlocker(): String? =
        when {
            // The first matching reason is returned, so a hidden banner reports "banner hidden"
            // even when the app is also in the background.
            !isBannerVisible.get() -> "banner hidden"
            hostStopped -> "app in background"
            awaitingHost -> "awaiting host"
            isFullScreenAdShowing() -> "full-screen ad"
            else -> null
        }

    // Null when no floor cycle exists.
    fun bidFloorDebugSnapshot(): BannerBidFloorDebugSnapshot? = flooredCycle?.snapshot()

    private fun showFlooredCreative(
        adInfo: WildAdInfo,
        floorParams: Map<String, String>,
    ) {
        // mainAdInfo is kept so giveSlotBackToMainUnit can restore it when the cover ends.
        flooredAdInfo = adInfo
        lastAdInfo = adInfo
        ImpressionSessionTracker.recordBannerLoaded()
        hasLoadedCreative = true
        // Called on the UI thread by the floor cycle, so the view is changed directly.
        ad.view.isClickable = true
        // Floored cache success is reported with floor params instead of a bid outcome and ceiling
        // params.
        analytics.bannerCacheSuccess(opportunity, adInfo, null, bannerLayoutAnalyticsParams(), null, floorParams)
        ad.flooredAdView()?.let { view ->
            adQuality.monitorBanner(adInfo, opportunity, view, ad.flooredDisplayedAd())
            // The floored view is remembered so it can be reported closed when the slot returns to
            // the main unit.
            monitoredFlooredView = adInfo.adUnitId to view
        }
        adsDelegate?.bannerAdLoaded(adInfo, opportunity.placementName, loadedBannerSize())
        if (ad.isAdaptive && isBannerVisible.get()) {
            updateLayout()
        }
    }

    /** The floor creative's cover ended: the main creative owns the slot again. */
    private fun giveSlotBackToMainUnit() {
        // The floored view is reported closed to the ad-quality monitor before its tracking is
        // dropped.
        monitoredFlooredView?.let { (flooredAdUnitId, view) ->
            adQuality.recordAdClosed(flooredAdUnitId, view)
        }
        monitoredFlooredView = null
        flooredAdInfo = null
        // The reported size follows the main creative again; it may be null when nothing main is
        // cached.
        lastAdInfo = mainAdInfo
        // Without an issued main load there is nothing to lay out or announce.
        if (!isBannerLoaded) return
        if (ad.isAdaptive && isBannerVisible.get()) {
            updateLayout()
        }
        announceSizeOfLaidOutBanner()
    }

    override fun onCreativeBlocked(block: CreativeBlock) {
        val creativeId = block.incident.creativeId

        // Only a display-stage block of the current main creative is attributed to it.
        var adInfo = mainAdInfo
        if (adInfo != null && block.stage == CreativeBlockStage.DISPLAY) {
            // A block naming a different creative is not attributed. A block with no creative id
            // is attributed to the current main creative.
            if (!creativeId.isNullOrEmpty() && creativeId != adInfo.creativeId) adInfo = null
        } else {
            adInfo = null
        }
        analytics.creativeBlocked(block, mediationId, adType, ad.adUnitId, adInfo)

        // Only an oversized bitmap discards the creative; other blocks are just reported and
        // logged.
        if (block.incident.cause != CreativeBlockCause.OVERSIZED_BITMAP) {
            WildLogger.log(
                "[Banner] blocked by appharbr stage=${block.stage}",
                LogLevel.INFO,
            )
            return
        }
        logOversizedBitmapDiscard(block.incident)
        // A destroyed banner is not reloaded.
        if (isStopped.get()) return

        // Reload right away, or 15 seconds after the previous oversized-bitmap reload.
        val lastMs = lastOversizedBitmapReloadMs
        // For example, if the previous oversized reload ran at 100 000 ms, the next is held until
        // 115 000 ms. With none before, the current time is used, so the wait is zero but the
        // pending value still holds back loads from other paths until the cache loop issues this
        // one.
        oversizedBitmapReloadNotBeforeMs = lastMs?.plus(15_000L) ?: monotonicClock.nowMs()
        // Reported now because discardLoadedBanner destroys the ad, which ends its refresh.
        if (ad.isAutoRefreshActive) analytics.bannerPauseAutoRefresh(opportunity)
        discardLoadedBanner()
        // Unlike startCacheWithBackoff, this leaves isStopped unchanged and only latches a request
        // for the cache loop.
        requestCacheWithBackoff()
    }

    private fun logOversizedBitmapDiscard(incident: CreativeIncident) {
        WildLogger.log(
            "[Banner] creative discarded, bitmap too large to draw bitmap_bytes=${incident.bitmapBytes}",
            LogLevel.WARNING,
        )
    }

    // ---- Show / Hide / Destroy ----

    private fun setBannerVisible(visible: Boolean) {
        isBannerVisible.set(visible)
        // Keeps the session tracker's view of banner visibility in step with the flag.
        ImpressionSessionTracker.setBannerVisible(this, visible)
    }

    fun showBanner(position: BannerAutoPosition) = showBanner(BannerPositions.all(position))

    fun showBanner(positions: BannerPositions) {
        // New positions apply even when the banner is already showing, since presentAfterShowDelay
        // lays it out again.
        gamePositions = positions
        // A show can start the session; without it the opportunity would stay the unstarted
        // placeholder.
        if (sessionStarted.compareAndSet(false, true)) {
            opportunity = createBannerViewOpportunity()
        }
        presentAfterShowDelay()
    }

    /**
     * Shows a hosted banner inside [container], moving the configuration-change receiver to
     * [owner] when the hosting activity changed.
     */
    fun showHosted(
        container: ViewGroup,
        owner: Activity = hostActivity,
    ) {
        hostContainer = container
        // When the owner changes, the configuration-change receiver moves with it, and the banner
        // is sized from the new owner's resources.
        if (owner !== hostActivity) {
            runCatching { hostActivity.unregisterReceiver(this) }
            hostActivity = owner
            owner.registerReceiver(this, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
        }
        if (sessionStarted.compareAndSet(false, true)) {
            opportunity = createBannerViewOpportunity()
        }
        presentAfterShowDelay()
    }

    /**
     * Presents the banner, after the configured show delay when it is not visible yet. A
     * delayed show is dropped when another show or hide happened in the meantime.
     */
    private fun presentAfterShowDelay() {
        // Each show takes a new generation; a later show, hide, destroy or gate failure bumps the
        // counter and makes this one stale.
        val generation = showGeneration.incrementAndGet()
        val showDelaySeconds = bannerConfig.showDelaySeconds
        // The delay applies only when the banner is not yet visible; a visible banner is
        // re-presented immediately.
        if (showDelaySeconds > 0 && !isBannerVisible.get()) {
            WildLogger.log("[Banner] show delayed placement=$placementId seconds=$showDelaySeconds", LogLevel.DEBUG)
            scope.launch {
                // For example, 2.5 s waits 2500 ms before checking the generation again.
                delay((showDelaySeconds * 1000).toLong())
                if (showGeneration.get() == generation) {
                    presentBanner()
                }
            }
        } else {
            presentBanner()
        }
    }

    /**
     * Makes the banner visible and lays it out; starts caching when nothing is loaded yet.
     */
    private fun presentBanner() {
        // Announced before the visibility flag flips, so an already-visible banner reports a
        // changed position straight away.
        announceSizeOfLaidOutBanner()
        // Captured before the flag changes: a banner with no issued load starts caching, while a
        // loaded one may only need a width-driven reload.
        val noLoadIssued = !isBannerLoaded
        setBannerVisible(true)
        hostActivity.runOnUiThread {
            // A loaded adaptive banner reloads when its width changed.
            if (!noLoadIssued && pushAdaptiveWidth()) {
                loadWithBidCeiling()
            }
            // Auto-refresh is attached before the layout, and only a banner with a cached creative
            // is also reloaded.
            attachBannerReportingAutoRefresh()
            applyLayout(true)
            flooredCycle?.onHostAvailable()
            if (noLoadIssued) {
                // Caching starts after the layout, so the first load measures the box the banner
                // now sits in.
                startCacheWithBackoff()
            }
        }
    }

    /**
     * Hides the banner and stops its auto-refresh.
     */
    fun hideBanner() {
        // Cancels any pending delayed show.
        showGeneration.incrementAndGet()
        setBannerVisible(false)
        // The next show reports bannerAdShown again instead of a resize.
        resetAnnouncedSize()
        hostActivity.runOnUiThread {
            if (ad.isAutoRefreshActive) {
                ad.stopAutoRefresh()
                analytics.bannerPauseAutoRefresh(opportunity)
            }
            flooredCycle?.reset(true)
            // The view stays attached but invisible, so a later show can reuse it.
            ad.onBannerDetached()
            ad.view.visibility = View.INVISIBLE
        }
    }

    fun destroyBanner() {
        // Cancels delayed shows and marks the banner unloaded on the calling thread, so the cache
        // loop stops before the UI-thread teardown runs.
        showGeneration.incrementAndGet()
        setBannerVisible(false)
        resetAnnouncedSize()
        isStopped.set(true)
        isBannerLoaded = false
        hasLoadedCreative = false

        hostActivity.runOnUiThread {
            val adView = ad.view
            stopWatchingWindowFocus()
            (adView.parent as? ViewGroup)?.removeView(adView)
            layoutBoxHost?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
            layoutBoxHost = null

            if (ad.isAutoRefreshActive) {
                ad.stopAutoRefresh()
                analytics.bannerPauseAutoRefresh(opportunity)
            }
            flooredCycle?.reset()
            adQuality.recordAdClosed(ad.adUnitId, ad.mainAdView())
            // The receiver and lifecycle callbacks stay registered; release removes them.
            ad.destroy()
        }
    }

    // ---- Caching & Backoff ----
    private fun startCacheWithBackoff() {
        // Clears a previous destroy so the loop may run again.
        isStopped.set(false)
        requestCacheWithBackoff()
    }

    /**
     * Starts the cache loop, or, if one is already running, latches the request so the
     * running loop picks it up.
     */
    private fun requestCacheWithBackoff() {
        // The latch is set before launching, so a loop that is already running sees it on its next
        // check even though the new launch exits at once.
        cacheRequested.set(true)
        launchCacheLoop()
    }

    private fun launchCacheLoop() {
        scope.launch {
            // Only one loop runs at a time; a second launch returns and relies on the latch.
            if (!isCaching.compareAndSet(false, true)) return@launch
            try {
                // Each pass consumes one latched request, so several requests made during a single
                // attempt collapse into one more pass.
                while (!isStopped.get() && cacheRequested.compareAndSet(true, false)) {
                    cacheWithBackoff()
                }
            } finally {
                isCaching.set(false)
                // A request latched while the loop was finishing starts a new loop.
                if (cacheRequested.get() && !isStopped.get()) launchCacheLoop()
            }
        }
    }

    /**
     * Loads on the main thread until a load is issued, waiting with exponential backoff
     * (capped at [maxDelayMs]) and any pending oversized-bitmap cooldown between attempts.
     */
    private suspend fun cacheWithBackoff() {
        while (!isStopped.get()) {
            // A load already issued ends this attempt; this is the normal exit after success.
            if (isBannerLoaded) return
            // The shift is capped at 30 to avoid overflow, and the delay at 32 s. For example,
            // retryCount 1 waits 2 s, 3 waits 8 s, and 5 or more waits 32 s.
            val retryDelayMs = if (retryCount > 0) min(baseDelayMs * (1L shl min(retryCount, 30)), maxDelayMs) else 0L
            // The longer of the two waits applies, not their sum.
            val pendingDelayMs = maxOf(retryDelayMs, oversizedBitmapReloadDelayMs())
            if (pendingDelayMs > 0) delay(pendingDelayMs)
            if (isStopped.get()) return
            // Memory limit check prevents loading
            if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
                analytics.cacheSkip(mediationId, adType, AdError.MemoryLimitReached(), retryCount, ad.adUnitId)
                retryCount++
                continue
            }
            val loadHandled =
                withContext(Dispatchers.Main) {
                    // A destroy during the switch to the main thread ends the attempt without
                    // loading.
                    if (isStopped.get()) return@withContext true
                    // The oversized-bitmap cooldown has not passed yet.
                    if (oversizedBitmapReloadDelayMs() > 0L) return@withContext false
                    if (oversizedBitmapReloadNotBeforeMs != null) {
                        // Consuming the cooldown here lets loadWithBidCeiling proceed, and records
                        // the time that spaces the next oversized reload 15 s later.
                        lastOversizedBitmapReloadMs = monotonicClock.nowMs()
                        oversizedBitmapReloadNotBeforeMs = null
                    }
                    // Laid out first so the adaptive width below is measured from the box the
                    // banner now sits in; the ceiling is then pushed and the load issued.
                    applyLayout(isBannerVisible.get())
                    pushAdaptiveWidth()
                    loadWithBidCeiling()

                    if (isStopped.get()) return@withContext true

                    // Marks the load as issued; the creative arrives later through onAdLoaded or
                    // onAdLoadFailed.
                    isBannerLoaded = true
                    if (isBannerVisible.get()) {
                        attachBannerReportingAutoRefresh()
                        applyLayout(true)
                    }
                    true
                }
            if (loadHandled) {
                // A handled attempt ends the backoff, so a later discard starts again with no
                // delay.
                retryCount = 0
                return
            }
        }
    }

    /**
     * The remaining oversized-bitmap reload delay, or 0 when none is pending.
     */
    private fun oversizedBitmapReloadDelayMs(): Long =
        oversizedBitmapReloadNotBeforeMs?.let { (it - monotonicClock.nowMs()).coerceAtLeast(0L) } ?: 0L

    // ---- Memory & Layout tracking ----
    private fun checkMemoryLimit() {
        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
            // Only a banner that is auto-refreshing is discarded; otherwise nothing is done here.
            if (ad.isAutoRefreshActive) {
                discardLoadedBanner()
                analytics.bannerPauseAutoRefresh(opportunity)
                // The banner is recached through the backoff loop, whose memory check keeps
                // skipping while the limit holds.
                startCacheWithBackoff()
            }
        }
    }

    private fun discardLoadedBanner() {
        // The flags are cleared on the calling thread, so the cache loop sees the banner as
        // unloaded before the UI-thread teardown runs.
        isBannerLoaded = false
        lastAdInfo = null
        mainAdInfo = null
        hasLoadedCreative = false

        hostActivity.runOnUiThread {
            val adView = ad.view
            stopWatchingWindowFocus()
            (adView.parent as? ViewGroup)?.removeView(adView)
            layoutBoxHost?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
            layoutBoxHost = null
            // The floor cycle is reset and the main view reported closed before the adapter is
            // destroyed.
            flooredCycle?.reset()
            adQuality.recordAdClosed(ad.adUnitId, ad.mainAdView())
            ad.destroy()
        }
    }

    private fun attachBannerReportingAutoRefresh() {
        // While an oversized-bitmap reload is pending, auto-refresh is not started.
        if (oversizedBitmapReloadNotBeforeMs == null) {
            // Refresh stays paused until the full-screen ad is dismissed.
            if (isPausedForFullScreenAd.get()) {
                WildLogger.log("[Banner] refresh start deferred until the full-screen ad closes placement=$placementId", LogLevel.DEBUG)
                return
            }
            // Report only the off-to-on transition.
            val wasAutoRefresh = ad.isAutoRefreshActive
            ad.onBannerAttached()
            if (!wasAutoRefresh && ad.isAutoRefreshActive) {
                analytics.bannerStartAutoRefresh(opportunity)
            }
        }
    }

    /**
     * Called when a full-screen ad is displayed: pauses auto-refresh when the placement
     * is configured to, and resets the floor cycle.
     */
    fun onFullScreenAdDisplayed() {
        // The pause is flagged at once, off the UI thread, so an attach that runs before the
        // posted stop still defers.
        val pauses = pausesRefreshDuringFullScreenAds()
        if (pauses) isPausedForFullScreenAd.set(true)
        hostActivity.runOnUiThread {
            if (pauses && ad.isAutoRefreshActive) {
                ad.stopAutoRefresh()
                analytics.bannerPauseAutoRefresh(opportunity)
            }
            // The floor cycle resets whether or not refresh pauses.
            flooredCycle?.reset(true)
        }
    }

    /**
     * Called when a full-screen ad is dismissed: resumes auto-refresh paused by
     * [onFullScreenAdDisplayed].
     */
    fun onFullScreenAdDismissed() {
        // getAndSet lets only the dismissal that clears a pause resume refresh.
        val wasPausedForFullScreenAd = isPausedForFullScreenAd.getAndSet(false)
        hostActivity.runOnUiThread {
            // Refresh resumes only for a banner that is visible and has an issued load.
            if (wasPausedForFullScreenAd && isBannerVisible.get() && isBannerLoaded) {
                attachBannerReportingAutoRefresh()
            }
            flooredCycle?.onHostAvailable(true)
        }
    }

    // Looks up the config by the current opportunity's placement name on every call.
    private fun pausesRefreshDuringFullScreenAds(): Boolean = adsConfig.getSpecificBannerConfig(opportunity.placementName).pauseAutoRefreshDuringFullScreenAds

    // ---- Config changes ----

    fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
        // The placement's config is re-derived from the new global config before anything below
        // reads it.
        bannerConfig = newConfig.getSpecificBannerConfig(placementId)
        warnIfCornerCapIgnored()

        // The ceiling is pushed again so the next load uses the new config.
        pushBidCeiling()
        // Turning bid floors off resets the floor cycle; the cycle object itself stays.
        if (!newConfig.bannerBidFloorConfig.enabled) flooredCycle?.reset()

        // A disabled placement is hidden, and nothing else in the new config is applied.
        if (!isPlacementEnabled()) {
            hideBanner()
            return
        }

        // An automatic banner that is hidden starts or resumes its session when the gate is open.
        if (automaticDisplay && !isBannerVisible.get() && bannerGate() == null) {
            beginBannerSession()
            return
        }

        if (isBannerVisible.get()) {
            updateLayout()
            // A visible banner is laid out again, and an adaptive one with an issued load reloads
            // if its width changed.
            if (pushAdaptiveWidth() && isBannerLoaded) loadWithBidCeiling()
        }
    }

    /**
     * Re-checks the gate: a closed gate destroys a visible banner and reports the failed
     * opportunity; an open gate starts an automatic banner that is not visible.
     */
    internal fun reevaluateBanner() {
        val failure = bannerGate()
        if (failure != null) {
            // Any pending delayed show is cancelled whenever the gate is closed, whether or not
            // the banner is visible.
            showGeneration.incrementAndGet()
            if (isBannerVisible.get()) {
                // The opportunity is captured before the banner is destroyed and reported as
                // failed afterward; clearing sessionStarted makes the next open gate start a new
                // one.
                val discardedOpportunity = currentOpportunity
                destroyBanner()
                analytics.bannerViewOpportunityFail(discardedOpportunity, failure)
                sessionStarted.set(false)
            }
        } else if (!isBannerVisible.get() && automaticDisplay) {
            beginBannerSession()
        }
    }

    // ---- Layout ----

    fun updateLayout() {
        // Posted to the UI thread, so callers on any thread can request a relayout.
        hostActivity.runOnUiThread {
            applyLayout(true)
            // A layout that changes the adaptive width reloads only when a load was already
            // issued.
            if (pushAdaptiveWidth() && isBannerLoaded) {
                loadWithBidCeiling()
            }
        }
    }

    /** Watches the banner's parent for layout changes. */
    private fun watchLayoutBox(adView: View) {
        // Watches only the current parent; an unparented view or an unchanged parent needs nothing
        // done.
        val host = adView.parent as? View ?: return
        val current = layoutBoxHost
        if (host === current) return
        current?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
        host.addOnLayoutChangeListener(bannerLayoutChangeListener)
        layoutBoxHost = host
    }

    private fun watchWindowFocus(adView: View) {
        // Removing first keeps the listener registered only once when this runs again on the same
        // view.
        adView.viewTreeObserver?.let { observer ->
            observer.removeOnWindowFocusChangeListener(onWindowFocus)
            observer.addOnWindowFocusChangeListener(onWindowFocus)
        }
        windowFocusHost = adView
    }

    private fun stopWatchingWindowFocus() {
        val host = windowFocusHost ?: return
        // Drops a pending settle and clears the settled state, so the next attach reads bar
        // visibility again.
        host.removeCallbacks(settleSystemBars)
        host.viewTreeObserver?.removeOnWindowFocusChangeListener(onWindowFocus)
        windowFocusHost = null
        settledBars = null
        dispatchedInsets = null
    }

    /**
     * Prepares the banner view and places it either in its host container or in the
     * activity's content view.
     */
    private fun applyLayout(showBanner: Boolean) {
        val view = ad.view
        view.visibility = if (showBanner) View.VISIBLE else View.INVISIBLE
        view.isClickable = hasLoadedCreative
        // The high elevation draws the banner above lower-elevation siblings in the content view.
        view.elevation = 1000f
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        view.setWillNotDraw(false)
        // Nearly transparent black.
        view.setBackgroundColor(0x01000000)
        // Descendants cannot take focus, so the ad's views do not take input focus from the
        // activity.
        view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        val host = hostContainer
        // A hosted banner does no insets or focus tracking; its container decides its placement.
        if (host != null) {
            stopWatchingWindowFocus()
            attachToHost(view, host)
            watchLayoutBox(view)
            refreshLayoutBox()
            configureHostedLayout(view)
            announceSizeOfLaidOutBanner()
            return
        }
        // The insets are returned unconsumed, so views that receive them after the banner still
        // get them.
        ViewCompat.setOnApplyWindowInsetsListener(view) { insetsView, insets ->
            onWindowInsets(insetsView, insets)
            insets
        }
        watchWindowFocus(view)
        // The view is added only when it has no parent; a wrapping size is used until
        // configureBannerLayout sets the slot size.
        if (view.parent == null) {
            hostActivity.addContentView(
                view,
                view.layoutParams ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
        watchLayoutBox(view)
        refreshLayoutBox()
        configureBannerLayout(view)
        // Asks for a fresh insets dispatch, so onWindowInsets runs against this parent.
        ViewCompat.requestApplyInsets(view)
        announceSizeOfLaidOutBanner()
    }

    /** Insets the banner avoids: tappable insets within the visible bars, plus the cutout. */
    internal fun bannerInsetsFrom(
        insets: WindowInsetsCompat,
        bars: Insets = barsOnScreen(insets),
    ): Insets {
        // Tappable insets are limited to visible bars, and the cutout raises top and bottom only.
        // For example, hidden navigation with a 126 px tappable bottom gives 0, and an 80 px top
        // cutout gives a top of 80 px. Side cutouts go through sideCutoutFrom.
        val tappable = Insets.min(insets.getInsets(WindowInsetsCompat.Type.tappableElement()), bars)
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        return Insets.of(tappable.left, max(tappable.top, cutout.top), tappable.right, max(tappable.bottom, cutout.bottom))
    }

    /** The system bar insets, keeping only the edges whose bars are in [visible]. */
    internal fun barsOnScreen(
        insets: WindowInsetsCompat,
        sdkInt: Int = platformSdkInt,
        visible: Int = visibleBars(insets, sdkInt),
    ): Insets {
        // From API 30 on, sizes are read ignoring visibility, so a bar's size is known and the
        // visible mask decides whether it counts.
        val bars =
            if (sdkInt >= Build.VERSION_CODES.R) {
                insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
            } else {
                insets.getInsets(WindowInsetsCompat.Type.systemBars())
            }
        // Left, right and bottom edges follow the navigation bar's visibility; the top edge
        // follows the top bar types.
        val navigationVisible = (WindowInsetsCompat.Type.navigationBars() and visible) != 0
        val topVisible = (visible and TOP_BAR_TYPES) != 0
        return Insets.of(
            if (navigationVisible) bars.left else 0,
            if (topVisible) bars.top else 0,
            if (navigationVisible) bars.right else 0,
            if (navigationVisible) bars.bottom else 0,
        )
    }

    /** The system bar types currently visible; below API 30 read from the system UI flags. */
    internal fun visibleBars(
        insets: WindowInsetsCompat,
        sdkInt: Int = platformSdkInt,
    ): Int {
        // API 30 and later ask the insets which bar types are visible.
        if (sdkInt >= Build.VERSION_CODES.R) {
            var visible = 0
            for (type in SYSTEM_BAR_TYPES) {
                if (insets.isVisible(type)) visible = visible or type
            }
            return visible
        }
        @Suppress("DEPRECATION")
        val flags = hostActivity.window.decorView.systemUiVisibility
        // Below API 30, every bar type starts visible and the deprecated system UI flags remove
        // the hidden ones.
        var visible = 0
        for (type in SYSTEM_BAR_TYPES) {
            visible = visible or type
        }
        @Suppress("DEPRECATION")
        if ((flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            visible = visible and WindowInsetsCompat.Type.navigationBars().inv()
        }
        @Suppress("DEPRECATION")
        if ((flags and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
            // Fullscreen hides the top bar types; navigation has already been handled above.
            return TOP_BAR_TYPES.inv() and visible
        }
        return visible
    }

    internal fun onWindowInsets(
        view: View,
        insets: WindowInsetsCompat,
    ) {
        // The raw insets are kept for the settle runnable.
        dispatchedInsets = insets
        // The first dispatch seeds settledBars; later dispatches reuse it until the settle
        // runnable replaces it.
        val bars = settledBars ?: visibleBars(insets).also { settledBars = it }
        if (view.hasWindowFocus()) {
            // Each dispatch while focused pushes the settle 500 ms back, so it runs once the
            // insets stop changing.
            scheduleBarsSettle(view)
        }
        onSystemInsetsChanged(bannerInsetsFrom(insets, barsOnScreen(insets, visible = bars)), sideCutoutFrom(insets))
    }

    /** The left and right display-cutout depths. */
    internal fun sideCutoutFrom(insets: WindowInsetsCompat): Insets {
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        // Only left and right depths are kept; top and bottom cutouts are folded into
        // systemInsets.
        return Insets.of(cutout.left, 0, cutout.right, 0)
    }

    private fun scheduleBarsSettle(view: View) {
        // Removing before posting makes repeated calls restart the 500 ms wait instead of queuing
        // several runs.
        view.removeCallbacks(settleSystemBars)
        view.postDelayed(settleSystemBars, 500L)
    }

    internal fun onSystemInsetsChanged(
        insets: Insets,
        sideCutout: Insets = this.sideCutout,
    ) {
        // updateLayout requests an insets dispatch, which calls back here; only a real change
        // relays out, which ends that cycle.
        if (insets != systemInsets || sideCutout != this.sideCutout) {
            systemInsets = insets
            this.sideCutout = sideCutout
            if (isBannerVisible.get()) {
                updateLayout()
            }
        }
    }

    /**
     * Sizes the banner to its slot and places it by gravity and margins at its position.
     */
    private fun configureBannerLayout(banner: ViewGroup) {
        // The frame gets the unrotated slot size; side banners are turned by the draw transform,
        // not by swapping the params.
        val slot = bannerSlot()
        val width = slot.widthPx
        val height = slot.heightPx

        val params = FrameLayout.LayoutParams(width, height)
        val position = currentPosition()
        val insets = effectiveSystemInsets()
        val gap = edgeGapPx(position)
        when (position) {
            BannerPosition.TOP -> {
                params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                params.topMargin = insets.top + gap
            }
            BannerPosition.BOTTOM -> {
                params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                params.bottomMargin = insets.bottom + gap
            }
            // Side banners are centered, then rotated and moved by the draw transform.
            BannerPosition.LEFT, BannerPosition.RIGHT -> {
                params.gravity = Gravity.CENTER
            }
            BannerPosition.TOP_RIGHT -> {
                params.gravity = Gravity.TOP or Gravity.RIGHT
                params.topMargin = insets.top + gap
                // The cutout shift is added to the margin, so it moves the corner banner inward by
                // the computed depth.
                params.rightMargin = insets.right + gap + cornerCutoutInsetPx(position, slot)
            }
            BannerPosition.TOP_LEFT -> {
                params.gravity = Gravity.TOP or Gravity.LEFT
                params.topMargin = insets.top + gap
                params.leftMargin = insets.left + gap + cornerCutoutInsetPx(position, slot)
            }
        }
        banner.layoutParams = params
        // Recorded before watching the frame, so a later frame-size change re-applies the
        // transform for this position.
        configuredPosition = position
        watchBannerFrame(banner)

        // A frame of another size gets its transform from the frame-size listener after layout.
        val frameWidth = banner.width
        val frameHeight = banner.height
        if (frameWidth > 0 && frameHeight > 0 && (frameWidth != width || frameHeight != height)) {
            if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                WildLogger.log(
                    "[Banner] side transform deferred to the layout pass from_px=${frameWidth}x$frameHeight " +
                        "to_px=${width}x$height",
                    LogLevel.DEBUG,
                )
            }
            return
        }
        applyDrawTransform(banner, position, width, height)
    }

    private fun watchBannerFrame(banner: View) {
        val current = bannerFrameHost
        // The frame listener is attached only once per view and moves when the banner view
        // changes.
        if (banner === current) return
        current?.removeOnLayoutChangeListener(bannerFrameSizeListener)
        banner.addOnLayoutChangeListener(bannerFrameSizeListener)
        bannerFrameHost = banner
    }

    /**
     * Rotates a side banner and moves it to its screen edge; other positions get no transform.
     */
    private fun applyDrawTransform(
        banner: View,
        position: BannerPosition,
        frameWidthPx: Int,
        frameHeightPx: Int,
    ) {
        // Vertical translation is reset first, since only a LEFT banner uses it.
        banner.translationY = 0f
        if (!BannerPositioner.isSide(position)) {
            banner.rotation = 0f
            banner.translationX = 0f
            return
        }
        val safeInsets = effectiveSystemInsets()
        val gap = edgeGapPx(position)
        val box = layoutBoxOnScreen()
        val screenWidth = box.widthPx
        // The centered frame's horizontal center in the box. The rotation uses the default center
        // pivot, so the rotated strip spans the frame height around this point.
        val hostOffset = (screenWidth - frameWidthPx) / 2 + frameWidthPx / 2f
        // The rotated strip's left edge. For example, a 960x150 frame in a 2400 px box has its
        // center at 1200 and the strip's left edge at 1125.
        val preRotationOrigin = hostOffset - frameHeightPx / 2f
        if (position == BannerPosition.LEFT) {
            banner.rotation = -90f
            // With no inset or gap this is -1125 in the example, putting the strip at 0..150 px;
            // the vertical lift keeps its bottom on the display.
            banner.translationX = sideEdgeInsetPx(position, safeInsets) + gap - preRotationOrigin
            banner.translationY = leftStripLiftPx(box, frameWidthPx, frameHeightPx)
        } else {
            banner.rotation = 90f
            // In the example the strip lands at 2250..2400 px with translationX 1125.
            banner.translationX = screenWidth - frameHeightPx - sideEdgeInsetPx(position, safeInsets) - gap - preRotationOrigin
        }
    }

    /** Upward shift that keeps a rotated left banner's bottom on the display. */
    private fun leftStripLiftPx(
        box: LayoutBox,
        frameWidthPx: Int,
        frameHeightPx: Int,
    ): Float {
        val unliftedBottom =
            box.topPx + (box.heightPx - frameHeightPx) / 2 + frameHeightPx / 2f + frameWidthPx / 2f
        val lastVisibleRow = realDisplayMetrics().heightPixels - 1
        // Only lifts, never lowers. For example, a 960x150 frame in a box at top 0 with height
        // 1080 on a 1080 px display ends at 1020, so no lift is needed; with the box at top 200 it
        // ends at 1220 and is lifted 141 px.
        return min(0f, lastVisibleRow - ceil(unliftedBottom))
    }

    // Swaps dp and px dimensions together for a rotated banner.
    private fun BannerDimensions.swapped(): BannerDimensions = BannerDimensions(height, width, heightPx, widthPx)

    /** Lays out a hosted banner: flat across the container, or rotated and centered in a side slot. */
    private fun configureHostedLayout(banner: ViewGroup) {
        // Nothing is done until the banner has layout params, which attachToHost supplies.
        val params = banner.layoutParams ?: return
        val edgeMarginPx = hostedEdgeMarginPx()
        if (!isHostedSlotRotated()) {
            // Undo a previous side rotation.
            if (banner.rotation != 0f) {
                banner.rotation = 0f
                params.width = FrameLayout.LayoutParams.MATCH_PARENT
                params.height = flatHostedHeight()
                (params as? FrameLayout.LayoutParams)?.gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
                banner.layoutParams = params
            }
            applyFlatEdgeMargin(banner, edgeMarginPx)
            return
        }
        val box = layoutBoxOnScreen()
        val h = box.heightPx
        // The rotated banner runs along the slot's height, less the edge margins.
        params.width = h - 2 * edgeMarginPx
        val natural = hostedBannerHeightPx()
        // With a margin, the rotated thickness is also kept inside the slot's width less its
        // margins.
        params.height = if (edgeMarginPx > 0) {
            min(natural, box.widthPx - 2 * edgeMarginPx)
        } else {
            natural
        }
        (params as? ViewGroup.MarginLayoutParams)?.setUniformMargin(0)
        (params as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER
        banner.layoutParams = params
        // Rotate toward the nearer screen edge.
        val centerX = box.leftPx + box.widthPx / 2
        // A container whose center is at or past the display's horizontal midline rotates
        // clockwise; otherwise it rotates counterclockwise.
        banner.rotation = if (centerX >= realDisplayMetrics().widthPixels / 2) 90f else -90f
    }

    /** Applies a uniform edge margin to a flat hosted banner, keeping its height inside the slot. */
    private fun applyFlatEdgeMargin(
        banner: ViewGroup,
        marginPx: Int,
    ) {
        // Skips params that cannot carry margins.
        val params = banner.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val uniformMargin =
            params.leftMargin == marginPx &&
                params.topMargin == marginPx &&
                params.rightMargin == marginPx &&
                params.bottomMargin == marginPx
        var targetHeight = flatHostedHeight()
        // A margin shrinks a known target height to fit. For example, a 12 px margin in a 100 px
        // tall host limits a 150 px target to 76 px.
        if (marginPx > 0 && targetHeight > 0) {
            slotSizePx(hostContainer ?: return)?.let { (_, hostHeight) ->
                targetHeight = min(targetHeight, hostHeight - 2 * marginPx)
            }
        }
        // Params already at the target are left alone, so unchanged layouts cause no extra layout
        // pass.
        if (uniformMargin &&
            (
                marginPx == 0 ||
                    params.height ==
                    targetHeight
            )
        ) {
            return
        }
        params.setUniformMargin(marginPx)
        params.height = targetHeight
        banner.layoutParams = params
    }

    /** The hosted banner's edge margin in px, or 0 without a measurable host. */
    private fun hostedEdgeMarginPx(): Int =
        hostContainer?.let { host ->
            slotSizePx(host)?.let { (width, height) ->
                hostedEdgeMarginPx(
                    bannerConfig.edgeMarginPoints,
                    bannerConfig.edgeMarginPixels,
                    hostActivity.resources.displayMetrics.density,
                    width,
                    height,
                )
            }
        } ?: 0

    /**
     * A hosted banner's height in px: the served height, else the adaptive creative's
     * height, else the format height.
     */
    private fun hostedBannerHeightPx(): Int {
        val density = hostActivity.resources.displayMetrics.density
        // The adaptive height is read up front but used only when no served height is configured.
        val adaptive = if (ad.isAdaptive) ad.adaptiveContentHeightPx() else null
        servedHeightPx(density)?.let { return it }
        if (adaptive != null) return adaptive
        return (ad.formatSlotHeightDp * density).toInt()
    }

    /**
     * A flat hosted banner's height: WRAP_CONTENT for a fixed format without a desired
     * height, otherwise [hostedBannerHeightPx].
     */
    private fun flatHostedHeight(): Int =
        if (ad.isAdaptive || hostedHeightDp != null) hostedBannerHeightPx() else ViewGroup.LayoutParams.WRAP_CONTENT

    private fun attachToHost(
        adView: ViewGroup,
        host: ViewGroup,
    ) {
        // Re-adding to the same container would reset its params, so this returns early.
        if (adView.parent === host) return
        (adView.parent as? ViewGroup)?.removeView(adView)
        host.addView(adView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, flatHostedHeight()))
    }

    // The positioner maps the orientation's auto position to a concrete edge or corner for this
    // activity.
    private fun currentPosition(): BannerPosition = BannerPositioner.getBannerPosition(hostActivity, positionForCurrentOrientation())

    private fun positionForCurrentOrientation(): BannerAutoPosition =
        if (hostActivity.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        ) {
            activePositions.landscape
        } else {
            activePositions.portrait
        }

    /** Reports the banner's size when a loaded banner is visible. */
    private fun announceSizeOfLaidOutBanner() {
        // Only a visible banner with an issued load reports its size, and only when a creative is
        // tracked in lastAdInfo.
        if (!isBannerLoaded || !isBannerVisible.get()) return
        lastAdInfo?.let { announceBannerSize(it) }
    }

    private fun resetAnnouncedSize() {
        // Uses the same lock as announceBannerSize, so a reset cannot fall between its check and
        // update.
        synchronized(this) {
            hasNotifiedBannerShown.set(false)
            reportedSize = null
        }
    }

    /** Reports `bannerAdShown` once per visibility window, then `bannerAdResized` on each size change. */
    private fun announceBannerSize(adInfo: WildAdInfo) {
        synchronized(this) {
            val size = currentBannerSize()
            // The first announce in a visibility window always reports, even if the size equals
            // the previous window's.
            val firstReport = hasNotifiedBannerShown.compareAndSet(false, true)
            // For example, the first call sends bannerAdShown, an identical size sends nothing,
            // and a new offset after rotation sends bannerAdResized.
            if (firstReport || size != reportedSize) {
                reportedSize = size
                val dimensions = "width=${size.displayed.width} height=${size.displayed.height} " +
                    "offset_x=${size.offset.x} offset_y=${size.offset.y} " +
                    "creative_width=${size.creative.width} creative_height=${size.creative.height}"
                if (firstReport) {
                    WildLogger.log("[Banner] size reported $dimensions", LogLevel.DEBUG)
                    adsDelegate?.bannerAdShown(adInfo, opportunity.placementName, size)
                } else {
                    WildLogger.log("[Banner] size changed $dimensions", LogLevel.DEBUG)
                    adsDelegate?.bannerAdResized(adInfo, opportunity.placementName, size)
                }
            }
        }
    }

    // ---- Lifecycle ----
    internal fun release() {
        // Undoes the init registrations. The receiver may already have been removed from this
        // activity, so that failure is ignored.
        runCatching { hostActivity.unregisterReceiver(this) }
        hostActivity.application.unregisterActivityLifecycleCallbacks(this)
    }

    private fun realDisplayMetrics(): DisplayMetrics {
        // Real metrics include areas under the system bars, unlike the resources' display metrics.
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        hostActivity.windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics
    }

    // A rectangle in screen pixels: origin from the view's screen location, size from its width
    // and height.
    private data class LayoutBox(
        val leftPx: Int,
        val topPx: Int,
        val widthPx: Int,
        val heightPx: Int,
    )

    companion object {
        /**
         * Default placement id, used both for reporting and for looking up the banner config.
         */
        const val GLOBAL_BANNER_PLACEMENT = "global-banner"
    }
}
