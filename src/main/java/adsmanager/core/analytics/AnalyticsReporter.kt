/*
 * Turns SDK lifecycle callbacks for initialization, caching, ad views, banners, consent and config
 * into named analytics events, each built by an `AnalyticsEvents` type. Every event goes through
 * the private `sendAnalyticsEvent`, which counts telemetry, applies the config's blacklist and
 * `_lib` rename, adds runtime, mediation, timing, metadata and memory params, merges custom
 * params, strips excluded keys and hands the result to the platform wrapper.
 * `onConfigurationChanged` stores the config that later gates nearly every step, wires the
 * view-interrupt tracker, and switches the cache-event mode under a lock it shares with the cache
 * aggregator. An impression start that passes the drop check also reports revenue to Singular,
 * Firebase and the `metaAdRevenue` sink, and any failure there goes to telemetry. Until the first
 * config arrives, nothing is blacklisted, the view-interrupt tracker is a no-op and the cache mode
 * is LEGACY.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.api.PlatformWrapperBuilder
import adsmanager.core.configuration.CacheEventsConfig
import adsmanager.core.configuration.ConfigFetchTrigger
import adsmanager.core.configuration.ConfigSource
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.NeftaOptimizationType
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.Clock
import adsmanager.core.internal.EcpmMultiplierCalculator
import adsmanager.core.internal.IEcpmMultiplierCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.InMemoryInterruptedViewStore
import adsmanager.core.internal.MemoryMonitor
import adsmanager.core.internal.NoOpViewInterruptTracker
import adsmanager.core.internal.PersistentViewInterruptTracker
import adsmanager.core.internal.SystemClock
import adsmanager.core.internal.ViewInterruptClassifier
import adsmanager.core.internal.ViewInterruptTracker
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.CreativeBlock
import adsmanager.core.mediation.CreativeBlockStage
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.ImpressionSessionTracker
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.WebViewInfo
import adsmanager.core.utils.WildLogger

import android.os.Bundle

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.singular.sdk.Singular
import com.singular.sdk.SingularAdData

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Reports SDK analytics events: forwards each to [IPlatformWrapper.sendAnalyticsEvent] after
 * enriching the params map with runtime state (mediation, timing, memory), and reports ad
 * revenue to the linked revenue SDKs.
 */
class AnalyticsReporter(
    private val platformWrapper: IPlatformWrapper,
    private val memoryMonitor: IMemoryMonitor,
    private val persistentViewInterruptTracker: ViewInterruptTracker,
    private val deviceFormFactor: String = "unknown",
    private val ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
    private val clock: Clock = SystemClock,
) : IAnalyticsReporter {

    /** Uses a persistent view-interrupt tracker backed by an in-memory store. */
    constructor(
        platformWrapper: IPlatformWrapper,
        memoryMonitor: IMemoryMonitor,
        deviceFormFactor: String = "unknown",
        ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
    ) : this(
        platformWrapper,
        memoryMonitor,
        PersistentViewInterruptTracker(InMemoryInterruptedViewStore()),
        deviceFormFactor,
        ecpmMultiplierCalculator,
    )

    /**
     * While non-null, `enrichParams` stamps `sdkVersion` and `mediation` from this adapter on
     * every event; while null, both keys are simply absent from the payload.
     */
    private var activeMediationAdapter: IWildMediationAdapter? = null
    /**
     * Null until the first `onConfigurationChanged`. The null case is handled per gate: Singular
     * and Firebase revenue default on, the `metaAdRevenue` sink stays off, nothing is blacklisted
     * or renamed, the MAX drop check is skipped and the default breadcrumb allowlist applies.
     */
    private var adsConfig: WildAdsConfig? = null
    /**
     * Wall-clock start of initialization, set by `initializationStart`; `enrichParams` turns it
     * into `milliseconds_since_initialization_start` on every later event. The init success and
     * fail events take their own start timestamp as a parameter instead of reading this field.
     */
    private var initializationStartTimestamp: Long? = null
    /**
     * Set by `initializationSuccess` just before its event is sent, so that event already carries
     * `milliseconds_since_initialization_success` close to 0, and every later event carries the
     * growing gap.
     */
    private var initializationSuccessTimestamp: Long? = null
    /**
     * Each entry of its dictionary is copied into every event under a `user_metadata_` prefixed
     * key.
     */
    private var metadata: IWildAdsMetadata? = null
    /**
     * Latched on the first config change whether or not anything was missing, so a later config
     * that turns a revenue flag on never produces the warning.
     */
    private var missingSdksWarned = false

    // Set on the first config change, so the persistent tracker is wired at most once per runtime.
    @Volatile
    private var viewInterruptResolved = false

    /**
     * Starts as the no-op tracker, so view starts, ends and foreground checks before the first
     * config change have no effect; only `resolveViewInterrupt` swaps it.
     */
    @Volatile
    private var viewInterruptTracker: ViewInterruptTracker = NoOpViewInterruptTracker

    // Invariant per-device params added to the view events' payload.
    private val deviceParams = mapOf("device_type" to deviceFormFactor)

    // Caller-supplied params merged into each event's payload.
    // Updated via the public setters; read critical-section-free (a stale read during a burst
    // is acceptable; values are only ever replaced atomically).
    @Volatile
    private var customEventParams: Map<String, String> = emptyMap()

    // WildAds params scrubbed back out of the payload before fan-out (opt out per key).
    // Updated only via the public setters.
    @Volatile
    private var excludedEventParams: Set<String> = emptySet()

    // Cache-event mode (see [CacheEventsMode]), resolved from the config by `applyCacheEventsConfig`;
    // the aggregator coalesces cache events into ads:cache-result rows. Its state and the mode flip
    // are guarded by a lock.
    @Volatile private var cacheEventsMode: CacheEventsMode = CacheEventsMode.LEGACY
    /**
     * Guards `cacheResults` and the mode write in `applyCacheEventsConfig`. `bufferCacheResult`
     * rereads the mode under the same lock, so buffering and a mode flip never interleave.
     */
    private val cacheResultsLock = Any()
    /**
     * Only touched inside `synchronized(cacheResultsLock)`; the rows it returns are emitted after
     * the lock is released.
     */
    private val cacheResults = CacheResultAggregator()

    // Set by [initializationStart] and reported on [initializationSuccess] and [initializationFail].
    private var startMediation: Boolean = true
    // Config source of this runtime's init fetch, reported on [initializationSuccess];
    // defaults to remote.
    private var initConfigSource: String = ConfigSource.REMOTE.value

    /** Per-runtime correlation id added to every event. */
    val runtimeId: UUID = UUID.randomUUID()

    /** Store that receives product breadcrumbs and session identity for crash reports. */
    internal var crashReportContext: CrashReportContext = linkedCrashReportContext()

    /** Operational telemetry (event counters and error reports). Defaults to a no-op sink. */
    internal var telemetry: AdsTelemetry = NoOpAdsTelemetry

    /** The sink that hands ad revenue to the Meta SDK. Defaults to an unavailable sink. */
    internal var metaAdRevenue: MetaAdRevenueSink = UnavailableMetaAdRevenueSink

    // Lazy so Firebase Analytics is only resolved when an ad impression is reported.
    private val firebaseAnalytics: FirebaseAnalytics by lazy { Firebase.analytics }

    /** Which optional revenue SDKs are linked; read at call time. Defaults to [LinkedAnalyticsSdks]. */
    internal var linkedRevenueSdks: () -> LinkedRevenueSdks = { LinkedAnalyticsSdks.revenueSdks }

    /** AppHarbr session params merged into the mediation initialization success event. */
    @Volatile
    private var appHarbrParams: () -> Map<String, String> = { emptyMap() }

    // Nefta session params, set by [neftaInitializationStart] and merged onto every event.
    @Volatile
    private var neftaSessionParams: Map<String, String> = emptyMap()

    /**
     * Replaces the adapter outright; only events sent afterwards pick up the new `mediation` and
     * `sdkVersion`.
     */
    override fun setMediationAdapter(adapter: IWildMediationAdapter) {
        activeMediationAdapter = adapter
    }

    /**
     * Replaces the metadata; its dictionary is read again on every event by `enrichParams`.
     */
    override fun setMetadata(metadata: IWildAdsMetadata) {
        this.metadata = metadata
    }

    // on: additive map merge; off: difference that drops just those keys. Both swap in a fresh
    // map (copy-on-write), so the critical-section-free hot-path read in sendAnalyticsEvent
    // iterates a stable snapshot and never sees a mid-mutation set.
    override fun setCustomEventParams(params: Map<String, String>) {
        // Right-hand values win on key clashes: current {a=1} plus {a=2, b=3} gives {a=2, b=3}.
        customEventParams = customEventParams + params
    }

    /**
     * Keys that are not present are ignored; the other entries stay as they were.
     */
    override fun removeCustomEventParams(keys: Set<String>) {
        customEventParams = customEventParams - keys
    }

    override fun clearCustomEventParams() {
        customEventParams = emptyMap()
    }

    /**
     * Replaces rather than adds: calling with {x} and then with {y} excludes only y. `toSet`
     * stores a separate copy, so later changes to the caller's set are not seen.
     */
    override fun setExcludedEventParams(keys: Set<String>) {
        excludedEventParams = keys.toSet()
    }

    override fun clearExcludedEventParams() {
        excludedEventParams = emptySet()
    }

    /**
     * The new config is stored first so that the events this call triggers (a pending view
     * interrupt, invalid cache config) already pass through its blacklist and rename lists.
     */
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        val previousConfig = adsConfig
        adsConfig = newConfig
        resolveViewInterrupt(newConfig)
        // The first config always applies its cache settings, even default ones; later configs
        // only when the cache settings differ, so an identical reload neither re-reports invalid
        // values nor touches the aggregator.
        if (previousConfig == null ||
            previousConfig.cacheEventsConfig != newConfig.cacheEventsConfig
        ) {
            applyCacheEventsConfig(newConfig.cacheEventsConfig)
        }
        warnMissingRevenueSdks(newConfig)
    }

    // Resolves the cache-events mode and flush size from the config. An unknown mode falls back
    // to LEGACY and flush_every is clamped to 1..50; both are reported as invalid config.
    private fun applyCacheEventsConfig(config: CacheEventsConfig) {
        // A null from `fromValue` means the mode string is not a known mode; it is reported and
        // LEGACY is used.
        val resolvedMode = CacheEventsMode.fromValue(config.mode) ?: run {
            reportInvalidCacheEventsConfig(
                "cacheEventsConfig.mode",
                config.mode,
                "unknown_value",
            )
            CacheEventsMode.LEGACY
        }
        // For example, 0 becomes 1, 80 becomes 50 and 10 is kept; only a changed value is
        // reported.
        val clampedFlushEvery = config.flushEvery.coerceIn(CacheResultAggregator.MIN_FLUSH_EVERY, CacheResultAggregator.MAX_REQUESTS_PER_CHUNK)
        if (clampedFlushEvery != config.flushEvery) {
            reportInvalidCacheEventsConfig(
                "cacheEventsConfig.flushEvery",
                config.flushEvery.toString(),
                "out_of_range_1_to_50",
            )
        }
        // Apply the mode and drain atomically, so buffered results are abandoned when leaving a
        // mode that sends cache results.
        val transitionResults = synchronized(cacheResultsLock) {
            // The flush size is applied inside the lock so no buffering call sees the aggregator
            // midway through the change.
            cacheResults.flushEvery = clampedFlushEvery
            val previousMode = cacheEventsMode
            cacheEventsMode = resolvedMode
            // Buffered results are abandoned only when leaving a mode that sends cache results for
            // one that does not; entering such a mode, or staying in one, keeps the buffer.
            if (previousMode.sendsCacheResult && !resolvedMode.sendsCacheResult) {
                cacheResults.abandonAll(clock.nowMs())
            } else {
                emptyList()
            }
        }
        // Runs after the lock is released, so the wrapper send for each abandoned row never
        // happens while the lock is held.
        emitCacheResults(transitionResults)
        WildLogger.log(
            "[Analytics] cache events mode=${resolvedMode.name} flush_every=$clampedFlushEvery",
            LogLevel.DEBUG,
        )
    }

    /**
     * Reported with an empty mediation through `configInvalid`, so it shares that event's name and
     * pipeline, including the new config's blacklist.
     */
    private fun reportInvalidCacheEventsConfig(field: String, value: String, reason: String) {
        WildLogger.log(
            "[Config] invalid config; using the default field=$field value=$value reason=$reason",
            LogLevel.ERROR,
        )
        configInvalid(mediation = "", field = field, value = value, reason = reason)
    }

    /**
     * Called on every config change, but the latch below means only the first config is ever
     * checked.
     */
    private fun warnMissingRevenueSdks(config: WildAdsConfig) {
        // Warns once when a revenue flag is on but its SDK is not linked.
        if (missingSdksWarned) return
        missingSdksWarned = true
        // The provider lambda is evaluated here, at call time, not captured at construction.
        val linked = linkedRevenueSdks()
        val missing = buildList {
            if (config.trackSingularRevenue && !linked.singular) add("singular")
            if (config.trackFirebaseAnalytics && !linked.firebaseAnalytics) add("firebase_analytics")
        }
        // Nothing is logged when every enabled revenue flag has its SDK linked, but the latch is
        // already set.
        if (missing.isEmpty()) return

        WildLogger.log(
            "[Analytics] ad revenue reporting skipped, the app does not link the SDK" +
                " missing=${missing.joinToString(",")}",
            LogLevel.WARNING,
        )
    }

    /**
     * Applies the view-interrupt feature gate on each config change. When the feature is off,
     * the open view is ended on the current tracker and the no-op tracker takes over. When it is
     * on, the persistent tracker is wired once and any pending interrupted view is reported.
     */
    private fun resolveViewInterrupt(newConfig: WildAdsConfig) {
        // With the feature off, every config change ends the open view on the current tracker and
        // installs the no-op. Because the resolved flag is also set, a later config that turns the
        // feature on returns early below and the no-op stays in place.
        if (!newConfig.viewInterruptEnabled) {
            viewInterruptResolved = true
            viewInterruptTracker.onViewEnded()
            viewInterruptTracker = NoOpViewInterruptTracker
            return
        }
        // After the persistent tracker is wired once, later enabled configs change nothing.
        if (viewInterruptResolved) return
        viewInterruptResolved = true
        viewInterruptTracker = persistentViewInterruptTracker
        // Runs after the swap so `drainPending` reads the persistent tracker's store rather than
        // the no-op's.
        reportPendingViewInterrupt()
    }

    override fun bannerStartAutoRefresh(opportunity: BannerViewOpportunity) {
        val event = AnalyticsEvents.Banner.StartAutoRefresh(opportunity)
        // The refresh-policy map is added last, so its key replaces a same-named key from the
        // event's own params.
        sendAnalyticsEvent(event.name, event.parameters + bannerRefreshPolicyParams(opportunity))
    }

    override fun bannerPauseAutoRefresh(opportunity: BannerViewOpportunity) {
        val event = AnalyticsEvents.Banner.PauseAutoRefresh(opportunity)
        sendAnalyticsEvent(event.name, event.parameters + bannerRefreshPolicyParams(opportunity))
    }

    override fun bannerCacheFail(
        opportunity: BannerViewOpportunity,
        error: AdError,
        apsBid: ApsBidOutcome?,
        bidCeiling: Double?,
        bidCeilingParams: BidCeilingParams?,
        bidFloorParams: Map<String, String>,
    ) {
        // No refresh-policy params here, unlike the banner start and pause events.
        val event = AnalyticsEvents.Banner.CacheFail(opportunity, error, apsBid, bidCeiling, bidCeilingParams, bidFloorParams)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun bannerCacheSuccess(
        opportunity: BannerViewOpportunity,
        adInfo: WildAdInfo,
        apsBid: ApsBidOutcome?,
        layoutParams: Map<String, String>,
        bidCeilingParams: BidCeilingParams?,
        bidFloorParams: Map<String, String>,
    ) {
        val event = AnalyticsEvents.Banner.CacheSuccess(
            opportunity,
            adInfo,
            apsBid,
            layoutParams,
            bidCeilingParams,
            bidFloorParams,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun cacheStart(request: CacheRequest) {
        // Mode resolved once: a racing config swap must not split one computed context between the
        // two streams — a mode flip mid-call would otherwise double-count or drop that context.
        val mode = cacheEventsMode
        // In a mode that sends both streams, one call yields the legacy event and may also yield
        // coalesced rows.
        if (mode.sendsLegacyEvents) {
            val event = AnalyticsEvents.Cache.Start(request)
            sendAnalyticsEvent(event.name, event.parameters)
        }
        if (mode.sendsCacheResult) {
            // `bufferCacheResult` checks the mode again under the lock; if a flip landed since the
            // read above, nothing is buffered.
            emitCacheResults(bufferCacheResult { it.onRequest(request, clock.nowMs()) })
        }
    }

    override fun cacheSuccess(request: CacheRequest, adInfo: WildAdInfo) {
        // Debug tripwire: a fired success with a null/empty resolved provider is a
        // provider-plumbing gap.
        if (request.provider.isNullOrEmpty()) {
            internalError(
                source = "cache-success",
                errorCode = "MissingProvider",
                errorDescription = "mediation=${request.mediation} ad_type=${request.adType} ad_unit=${request.adUnitId}",
            )
        }
        val mode = cacheEventsMode
        // One timestamp feeds both the legacy event and the aggregator, so both streams agree on
        // the success time.
        val nowMs = clock.nowMs()
        // Built even when legacy events are off, because the aggregator's lambda reads this
        // event's parameters.
        val event = AnalyticsEvents.Cache.Success(request, adInfo.revenue, nowMs)
        if (mode.sendsLegacyEvents) {
            sendAnalyticsEvent(event.name, event.parameters)
        }
        if (mode.sendsCacheResult) {
            // The parameters are passed as a lambda, so they are only computed if the aggregator
            // asks for them.
            emitCacheResults(bufferCacheResult { it.onSuccess(request, nowMs) { event.parameters } })
        }
    }

    override fun cacheFail(request: CacheRequest, error: AdError) {
        val mode = cacheEventsMode
        val nowMs = clock.nowMs()
        // As in `cacheSuccess`, the event and the aggregator share one `nowMs`.
        val event = AnalyticsEvents.Cache.Fail(request, error, nowMs)
        if (mode.sendsLegacyEvents) {
            sendAnalyticsEvent(event.name, event.parameters)
        }
        if (mode.sendsCacheResult) {
            emitCacheResults(
                bufferCacheResult { it.onFail(request, error, nowMs) { event.parameters } },
            )
        }
    }

    /**
     * In LEGACY mode `bufferCacheResult` skips the aggregator, so a background flush sends
     * nothing.
     */
    override fun flushCacheResults() {
        // Emits whatever the aggregator flushes when the app goes to the background.
        emitCacheResults(bufferCacheResult { it.flushOnBackground(clock.nowMs()) })
    }

    // One helper owns the mode-read + lock discipline; see emitCacheResults.
    private inline fun bufferCacheResult(
        body: (CacheResultAggregator) -> List<Map<String, String>>,
    ): List<Map<String, String>> = synchronized(cacheResultsLock) {
        // Rereading the volatile mode under the lock makes this check agree with the last mode
        // write in `applyCacheEventsConfig`.
        if (cacheEventsMode.sendsCacheResult) body(cacheResults) else emptyList()
    }

    // Every coalesced row leaves the SDK here (a send is attempted even if a flip to LEGACY
    // landed between its buffering and this read — buffered data is not discarded on a
    // mode transition).
    private fun emitCacheResults(rows: List<Map<String, String>>) {
        // Each row becomes its own `ads:cache-result` event in the common pipeline, so it is
        // counted, can be blacklisted or renamed, and is enriched like any other event.
        rows.forEach { sendAnalyticsEvent("ads:cache-result", it) }
    }

    override fun cacheSkip(
        mediation: MediationId,
        adType: AdType,
        error: AdError,
        retryCount: Int,
        adUnitId: String?,
    ) {
        val event = AnalyticsEvents.Cache.Skip(
            common = AdsCommonParams(mediation = mediation.toString(), adType = adType, adUnitId = adUnitId, null, 0.0, null),
            error = error,
            retryCount = retryCount,
        )
        // Goes through the same common pipeline as every other event.
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun noFill(
        mediation: MediationId,
        adType: AdType,
        placementId: String,
        reason: NoFillReason,
    ) {
        // The ad type is given twice: inside the common params and directly to the event.
        val event = AnalyticsEvents.Cache.NoFill(
            common = AdsCommonParams(mediation = mediation.toString(), adType = adType, adUnitId = null, null, null, null),
            placementId = placementId,
            placementAdType = adType,
            reason = reason,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun cacheMiss(mediation: MediationId, adType: AdType) {
        val event = AnalyticsEvents.Cache.Miss(
            common = AdsCommonParams(mediation = mediation.toString(), adType = adType, adUnitId = null, null, 0.0, null),
        )
        // Goes through the same common pipeline as every other event.
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun viewAttempt(params: AdsViewParams) {
        // No ad info exists yet at an attempt, so the event gets null; the opportunity's own
        // custom params are merged per call.
        val event = AnalyticsEvents.View.Attempt(params, null)
        sendAnalyticsEvent(event.name, event.parameters, params.customParams)
    }

    override fun viewStart(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo) {
        // Multipliers are computed per call from this impression's ad info; the display event
        // computes its own.
        val ecpmMultiplierParams = ecpmMultiplierCalculator.multipliersFor(adInfo)
        val event = AnalyticsEvents.View.Start(adOpportunityParams, adInfo, ecpmMultiplierParams)
        // Computed once and used both to pick the event sent and to gate the revenue sinks below.
        val dropReason = impressionDropReason(adInfo)
        // Session view stats and `device_type` are added to whichever event is sent, dropped or
        // not.
        sendImpressionEvent(
            viewStart = event,
            dropReason = dropReason,
            extraParams = sessionViewParams(adOpportunityParams, adInfo.reportedAdType) + deviceParams,
            perCallCustomParams = adOpportunityParams.customParams,
        )
        // Opened after the impression event is sent and even for a dropped impression, so the
        // close or fail callback always has a breadcrumb to end.
        openViewInterruptBreadcrumb(adOpportunityParams, adInfo)
        // A dropped impression reports no ad revenue.
        if (dropReason == null) {
            trackSingularRevenue(adInfo)
            trackFirebaseImpression(adInfo)
            trackMetaAdRevenue(adInfo)
        }
    }

    /**
     * No drop check and no revenue here; only the view start reports revenue.
     */
    override fun viewDisplay(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo) {
        val ecpmMultiplierParams = ecpmMultiplierCalculator.multipliersFor(adInfo)
        val event = AnalyticsEvents.View.Display(adOpportunityParams, adInfo, ecpmMultiplierParams)
        // Session stats and `device_type` are appended after the event's own params, so they win
        // on a key clash.
        sendAnalyticsEvent(
            event.name,
            event.parameters + sessionViewParams(adOpportunityParams, adInfo.reportedAdType) + deviceParams,
            adOpportunityParams.customParams,
        )
    }

    override fun bannerViewStart(
        opportunity: BannerViewOpportunity,
        adInfo: WildAdInfo,
        millisecondsSinceSessionLastImpression: Long?,
        sessionViewStats: SessionViewStats?,
        layoutParams: Map<String, String>,
    ) {
        // The banner impression count is read from `ImpressionSessionTracker` at send time, not
        // taken from the opportunity.
        val event = AnalyticsEvents.View.BannerStart(
            opportunity = opportunity,
            adInfo = adInfo,
            millisecondsSinceLastBannerImpression = millisecondsSinceSessionLastImpression,
            sessionBannerViews = ImpressionSessionTracker.bannerImpressionCount,
        )
        val dropReason = impressionDropReason(adInfo)
        sendImpressionEvent(
            viewStart = event,
            dropReason = dropReason,
            extraParams = bannerSessionViewParams(sessionViewStats) +
                bannerRefreshPolicyParams(opportunity) +
                layoutParams +
                deviceParams,
            // Counted for telemetry only when the session has no previous impression.
            countForTelemetry = millisecondsSinceSessionLastImpression == null,
        )
        // A dropped banner impression sends no revenue. Banners never open a view-interrupt
        // breadcrumb.
        if (dropReason != null) return
        trackSingularRevenue(adInfo)
        trackFirebaseImpression(adInfo)
        trackMetaAdRevenue(adInfo)
    }

    override fun bannerViewDisplay(
        opportunity: BannerViewOpportunity,
        adInfo: WildAdInfo,
        layoutParams: Map<String, String>,
    ) {
        // The display path captures live banner session stats, where the banner start uses the
        // stats passed in.
        val event = AnalyticsEvents.View.BannerDisplay(opportunity, adInfo)
        sendAnalyticsEvent(
            event.name,
            event.parameters + bannerSessionViewParams() + bannerRefreshPolicyParams(opportunity) + layoutParams + deviceParams,
        )
    }

    override fun viewFail(error: AdError, params: AdOpportunityParams, adInfo: WildAdInfo?) {
        // `getAdsViewParams` is given a possibly null ad info, since a view can fail before any ad
        // is served.
        val event = AnalyticsEvents.View.Fail(params.getAdsViewParams(adInfo), error)
        // Without ad info, the placement's ad type selects which session view stats are captured.
        val viewStatsParams = sessionViewParams(
            adOpportunityParams = params,
            adType = adInfo?.reportedAdType ?: params.placementAdType,
        )
        sendAnalyticsEvent(
            event.name,
            event.parameters + viewStatsParams,
            perCallCustomParams = params.customParams,
        )
        // A failed view ends the open view-interrupt breadcrumb.
        viewInterruptTracker.onViewEnded()
    }

    override fun bannerViewFail(opportunity: BannerViewOpportunity, error: AdError, adInfo: WildAdInfo) {
        // The params are built from the banner opportunity and the served ad, since a banner has
        // no `AdOpportunityParams`.
        val adsViewParams = AdsViewParams(
            placementName = opportunity.placementName,
            placementAdType = opportunity.adType,
            adNetworkName = adInfo.adNetworkName,
            adUnitId = adInfo.adUnitId,
            revenue = adInfo.revenue,
            mediationId = adInfo.mediationId.toString(),
            opportunityId = opportunity.id.toString(),
            reportedAdType = adInfo.reportedAdType,
            creativeId = adInfo.creativeId,
            cacheAttemptId = adInfo.cacheAttemptId,
        )
        // Uses the same fail event as `viewFail`, with banner session stats and the refresh policy
        // added.
        val event = AnalyticsEvents.View.Fail(adsViewParams, error)
        sendAnalyticsEvent(
            event.name,
            event.parameters + bannerSessionViewParams() + bannerRefreshPolicyParams(opportunity),
        )
    }

    override fun viewClick(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo) {
        // Uses the opportunity's `placementId` as the placement name; bid ceiling is stringified
        // only when present.
        val adsViewParams = AdsViewParams(
            placementName = adOpportunityParams.placementId,
            placementAdType = adOpportunityParams.placementAdType,
            adNetworkName = adInfo.adNetworkName,
            adUnitId = adInfo.adUnitId,
            revenue = adInfo.revenue,
            mediationId = adInfo.mediationId.toString(),
            opportunityId = adOpportunityParams.opportunityId.toString(),
            reportedAdType = adInfo.reportedAdType,
            creativeId = adInfo.creativeId,
            bidCeiling = adInfo.bidCeiling?.toString(),
            cacheAttemptId = adInfo.cacheAttemptId,
        )
        val event = AnalyticsEvents.View.Click(adsViewParams, adInfo)
        sendAnalyticsEvent(
            event.name,
            event.parameters + sessionViewParams(adOpportunityParams, adInfo.reportedAdType),
            perCallCustomParams = adOpportunityParams.customParams,
        )
    }

    override fun bannerViewClick(opportunity: BannerViewOpportunity, adInfo: WildAdInfo) {
        val adsViewParams = AdsViewParams(
            placementName = opportunity.placementName,
            placementAdType = opportunity.adType,
            adNetworkName = adInfo.adNetworkName,
            adUnitId = adInfo.adUnitId,
            revenue = adInfo.revenue,
            mediationId = adInfo.mediationId.toString(),
            opportunityId = opportunity.id.toString(),
            reportedAdType = adInfo.reportedAdType,
            creativeId = adInfo.creativeId,
            bidFloor = adInfo.bidFloor?.takeIf { it > 0.0 }?.toString(),
            bidCeiling = adInfo.bidCeiling?.toString(),
            cacheAttemptId = adInfo.cacheAttemptId,
        )
        // Same click event as `viewClick`, with banner session stats and the refresh policy in
        // place of the per-opportunity stats.
        val event = AnalyticsEvents.View.Click(adsViewParams, adInfo)
        sendAnalyticsEvent(
            event.name,
            event.parameters + bannerSessionViewParams() + bannerRefreshPolicyParams(opportunity),
        )
    }

    override fun viewClose(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo) {
        // The elapsed time since view start and the force-close and creative-close flags are read
        // from the opportunity at close time.
        val event = AnalyticsEvents.View.Close(
            common = adOpportunityParams.getAdsViewParams(adInfo),
            millisecondsSinceViewStart = adOpportunityParams.millisecondsSinceViewStart(),
            adInfo = adInfo,
            forceClose = adOpportunityParams.forceClose,
            creativeClose = adOpportunityParams.creativeClose,
        )
        sendAnalyticsEvent(
            event.name,
            event.parameters + sessionViewParams(adOpportunityParams, adInfo.reportedAdType),
            perCallCustomParams = adOpportunityParams.customParams,
        )
        // The close ends the open view-interrupt breadcrumb.
        viewInterruptTracker.onViewEnded()
    }

    override fun viewReward(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo) {
        // Carries no session view params, and the view-interrupt breadcrumb stays open until
        // `viewClose` or `viewFail`.
        val event = AnalyticsEvents.View.Reward(
            common = adOpportunityParams.getAdsViewParams(adInfo),
            millisecondsSinceViewStart = adOpportunityParams.millisecondsSinceViewStart(),
            adInfo = adInfo,
            forceClose = adOpportunityParams.forceClose,
            creativeClose = adOpportunityParams.creativeClose,
        )
        sendAnalyticsEvent(
            event.name,
            event.parameters,
            perCallCustomParams = adOpportunityParams.customParams,
        )
    }

    /** Opens the view-interrupt breadcrumb for this impression. */
    private fun openViewInterruptBreadcrumb(
        adOpportunityParams: AdOpportunityParams,
        adInfo: WildAdInfo,
    ) {
        // Returns true when the tracker still held an open breadcrumb, which is then replaced by
        // this impression's.
        val openedOverStale = viewInterruptTracker.onViewStart(
            adsViewParams = adOpportunityParams.getAdsViewParams(adInfo).dictionary,
            runtimeId = runtimeId.toString(),
        )
        // A breadcrumb still open at view start means a close callback went missing.
        if (openedOverStale) {
            internalError(
                source = "view-interrupt",
                errorCode = "StaleViewBreadcrumbAtViewStart",
                errorDescription = "A new impression started while a previous one was still open " +
                    "— a close callback went missing.",
            )
        }
    }

    /** Reports a pending interrupted view, classified by [ViewInterruptClassifier]. */
    private fun reportPendingViewInterrupt() {
        // Null means no interrupted view was recorded, so no event is sent.
        val pending = viewInterruptTracker.drainPending() ?: return
        val verdict = ViewInterruptClassifier.classify(pending)
        // The classifier's verdict supplies the cause and signal. The last argument is the time
        // from view start to leaving the foreground: for example a start at 1000 and leaving at
        // 6000 gives 5000, or null if the app never left the foreground.
        val event = AnalyticsEvents.View.Interrupt(
            pending.viewParams,
            pending.runtimeId,
            verdict.cause,
            verdict.signal,
            pending.leftForegroundMs?.let { it - pending.viewStartMs },
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    /** Reports an impression still open when the app returns to the foreground. */
    override fun recordAppForeground(isFullScreenAdShowing: Boolean) {
        // The tracker returns true when a breadcrumb is still open while no full-screen ad is
        // showing.
        if (viewInterruptTracker.onForeground(isFullScreenAdShowing)) {
            internalError(
                source = "view-interrupt",
                errorCode = "StaleViewBreadcrumbAtForeground",
                errorDescription = "An impression was still open with no ad on screen " +
                    "— a close callback went missing.",
            )
        }
    }

    override fun recordAppBackground() {
        // Only forwarded to the tracker; no analytics event is sent here.
        viewInterruptTracker.onBackground()
    }

    // --- Ad view (ad opportunity) ----------------------------------------

    override fun viewOpportunity(opportunityParams: AdOpportunityParams) {
        val event = AnalyticsEvents.View.Opportunity(opportunityParams)
        // Only the opportunity event adds `device_type`; its fail, success and decision events do
        // not.
        sendAnalyticsEvent(event.name, event.parameters + deviceParams, opportunityParams.customParams)
    }

    override fun viewOpportunityFail(error: AdError, opportunityParams: AdOpportunityParams) {
        val event = AnalyticsEvents.View.OpportunityFail(error, opportunityParams)
        sendAnalyticsEvent(event.name, event.parameters, opportunityParams.customParams)
    }

    override fun viewOpportunitySuccess(opportunityParams: AdOpportunityParams) {
        val event = AnalyticsEvents.View.OpportunitySuccess(opportunityParams)
        sendAnalyticsEvent(event.name, event.parameters, opportunityParams.customParams)
    }

    override fun viewOpportunityDecision(opportunityParams: AdOpportunityParams) {
        val event = AnalyticsEvents.View.OpportunityDecision(opportunityParams)
        sendAnalyticsEvent(event.name, event.parameters, opportunityParams.customParams)
    }

    // --- Rewarded button ---------------------------------------------------

    override fun rewardedButtonViewOpportunity(placement: String, opportunityId: UUID) {
        val event = AnalyticsEvents.RewardedButtonView.Opportunity(placement, opportunityId)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun rewardedButtonViewStart(placement: String, opportunityId: UUID) {
        val event = AnalyticsEvents.RewardedButtonView.Start(placement, opportunityId)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun rewardedButtonViewFail(placement: String, opportunityId: UUID, error: AdError) {
        val event = AnalyticsEvents.RewardedButtonView.Fail(placement, opportunityId, error)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    // --- User consent -----------------------------------------------------

    override fun userConsentUpdate(hasConsent: Boolean, changed: Boolean) {
        val event = AnalyticsEvents.UserConsent.Update(hasConsent, changed)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    // --- Initialization ---------------------------------------------------

    override fun initializationStart(startMediation: Boolean) {
        // Uses the wall clock rather than the injected `clock`, matching the other elapsed-time
        // params in `enrichParams`.
        initializationStartTimestamp = System.currentTimeMillis()
        // Kept so the success and fail events report the same flag the start event did.
        this.startMediation = startMediation
        val event = AnalyticsEvents.Initialization.Start(WebViewInfo.version, startMediation)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun initializationSuccess(initializationStartTimestamp: Long) {
        // Set before the event is built, so the success event itself is enriched with a near-zero
        // `milliseconds_since_initialization_success`.
        initializationSuccessTimestamp = System.currentTimeMillis()
        // The event's start timestamp comes from the parameter, and the config source is whichever
        // INIT fetch reported last, or remote if none did.
        val event = AnalyticsEvents.Initialization.Success(
            startTimestamp = initializationStartTimestamp,
            analyticsStack = PlatformWrapperBuilder.analyticsStackName(platformWrapper),
            startMediation = startMediation,
            configSource = initConfigSource,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun initializationFail(
        initializationStartTimestamp: Long,
        retryCount: Int,
        error: AdError,
        failureReason: SdkInitFailureReason,
    ) {
        // The stack name is derived from the platform wrapper on each call.
        val event = AnalyticsEvents.Initialization.Fail(
            error = error,
            retryCount = retryCount,
            startTimestamp = initializationStartTimestamp,
            failureReason = failureReason,
            analyticsStack = PlatformWrapperBuilder.analyticsStackName(platformWrapper),
            startMediation = startMediation,
        )
        // A failed config fetch attempt is not counted for telemetry.
        sendAnalyticsEvent(
            event.name,
            event.parameters,
            countForTelemetry = failureReason != SdkInitFailureReason.CONFIG_FETCH_ATTEMPT_FAILED,
        )
    }

    override fun configFetch(
        mediation: String,
        playerId: String,
        configSource: String,
        trigger: String,
        fetchDuration: Long,
        success: Boolean,
        errorCode: String?,
        errorDescription: String?,
    ) {
        // Only an INIT fetch updates the source reported later by `initializationSuccess`; other
        // triggers are sent but leave it unchanged.
        if (trigger == ConfigFetchTrigger.INIT.value) initConfigSource = configSource
        val event = AnalyticsEvents.Initialization.ConfigFetch(
            mediation = mediation,
            playerId = playerId,
            configSource = configSource,
            trigger = trigger,
            fetchDuration = fetchDuration,
            success = success,
            errorCode = errorCode,
            errorDescription = errorDescription,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun offlineBypass(
        status: OfflineBypassStatus,
        internetOnly: Boolean,
        showBlockingPopup: Boolean,
    ) {
        // Goes through the same common pipeline as every other event.
        val event = AnalyticsEvents.OfflineBypass.Verdict(
            status = status,
            internetOnly = internetOnly,
            showBlockingPopup = showBlockingPopup,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun offlineBypassReadFail(connector: String, failureReason: String) {
        val event = AnalyticsEvents.OfflineBypass.ReadFail(
            connector = connector,
            failureReason = failureReason,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun offlineBypassPopup(action: String, failureReason: String?) {
        val event = AnalyticsEvents.OfflineBypass.Popup(
            action = action,
            failureReason = failureReason,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun configInvalid(mediation: String, field: String, value: String, reason: String) {
        // Also called by `reportInvalidCacheEventsConfig` with an empty mediation.
        val event = AnalyticsEvents.Initialization.ConfigInvalid(mediation, field, value, reason)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun creativeBlocked(
        block: CreativeBlock,
        mediation: MediationId,
        adType: AdType,
        adUnitId: String?,
        adInfo: WildAdInfo?,
        cacheAttemptId: String?,
        opportunity: AdOpportunityParams?,
    ) {
        // Prefer the served ad's fields; fall back to the caller's and the incident's values.
        val resolvedReportedAdType = when (block.stage) {
            // Load and cached stages always report the caller's ad type; show and display prefer
            // the served ad's type and fall back to the caller's.
            CreativeBlockStage.LOAD, CreativeBlockStage.CACHED -> adType
            CreativeBlockStage.SHOW, CreativeBlockStage.DISPLAY -> adInfo?.reportedAdType ?: adType
        }
        // Ad info wins for the ad unit, network and creative, and empty strings count as missing.
        // For example, an empty ad-info ad unit falls back to the caller's. The network falls back
        // to the incident's name, and to null if that is also empty. The cache attempt id prefers
        // the caller's value instead.
        val event = AnalyticsEvents.Creative.Blocked(
            block = block,
            mediation = mediation.toString(),
            adType = resolvedReportedAdType,
            adUnitId = adInfo?.adUnitId?.takeIf { it.isNotEmpty() } ?: adUnitId,
            provider = adInfo?.adNetworkName?.takeIf { it.isNotEmpty() }
                ?: block.incident.appHarbrNetworkName?.takeIf { it.isNotEmpty() },
            creativeId = adInfo?.creativeId?.takeIf { it.isNotEmpty() } ?: block.incident.creativeId,
            cacheAttemptId = cacheAttemptId ?: adInfo?.cacheAttemptId,
            opportunity = opportunity,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    // --- Internal ---------------------------------------------------------

    override fun internalError(source: String, errorCode: String, errorDescription: String) {
        // Mirror every SDK-internal anomaly to Logcat so it is diagnosable on-device.
        WildLogger.log(
            "[Analytics] internal error source=$source error_code=$errorCode $errorDescription",
            LogLevel.ERROR,
        )
        // Sent through the common pipeline, so this event can itself be blacklisted, renamed or
        // counted.
        val event = AnalyticsEvents.Internal.Error(source, errorCode, errorDescription)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    /** Logs allowlisted events as crash-report breadcrumbs; without a config the default allowlist applies. */
    private fun logFirebaseBreadcrumb(eventName: String, parameters: Map<String, String>) {
        // With no config, the default allowlist applies. With a config that disables breadcrumbs,
        // nothing is logged. Otherwise the config's list is used, or the default when that list is
        // null.
        val telemetryConfig = adsConfig?.telemetryConfig
        if (telemetryConfig != null && !telemetryConfig.firebaseBreadcrumbsEnabled) return
        val allowlist = telemetryConfig?.firebaseBreadcrumbEvents ?: FirebaseBreadcrumbs.DEFAULT_EVENTS
        if (eventName !in allowlist) return
        // Breadcrumbs receive the event's original name and unenriched params.
        crashReportContext.logEvent(eventName, parameters)
    }

    override fun setCrashReportKeys(projectId: String, environment: String, playerId: String): SdkSessionKeys {
        // Built from this reporter's `runtimeId` and the wrapper's install id, so crash reports
        // and analytics events share the same identifiers.
        val keys = SdkSessionKeys(
            runtimeId = runtimeId.toString(),
            playerId = playerId,
            firstInstallId = platformWrapper.getFirstInstallId(),
            projectId = projectId,
            environment = environment,
            webViewVersion = WebViewInfo.version,
        )
        // The same keys are stored in the crash-report context and returned to the caller.
        crashReportContext.setSessionKeys(keys)
        return keys
    }

    override fun setAppHarbrParams(provider: () -> Map<String, String>) {
        // Stores the provider, not its result; it is invoked each time a mediation initialization
        // success is reported.
        appHarbrParams = provider
    }

    override fun mediationInitializationStart(
        mediationId: String,
        sdkVersion: String,
    ) {
        // Consent is read at send time.
        val consent = ConsentManager.userConsent
        val event = AnalyticsEvents.Initialization.MediationStart(mediationId, sdkVersion, consent)
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun mediationInitializationSuccess(
        mediationId: String,
        sdkVersion: String,
        initializationStartTimestamp: Long,
        extraParams: Map<String, String>,
    ) {
        val consent = ConsentManager.userConsent
        // In the merged params, the provider's values override `extraParams` on a key clash.
        val event = AnalyticsEvents.Initialization.MediationSuccess(
            mediation = mediationId,
            sdkVersion = sdkVersion,
            startTimestamp = initializationStartTimestamp,
            userConsent = consent,
            extraParams = extraParams + appHarbrParams(),
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun mediationInitializationFail(
        mediationId: String,
        sdkVersion: String,
        initializationStartTimestamp: Long,
        error: AdError,
    ) {
        // Unlike the start and success events, no consent value is included.
        val event = AnalyticsEvents.Initialization.MediationFail(
            mediation = mediationId,
            sdkVersion = sdkVersion,
            startTimestamp = initializationStartTimestamp,
            error = error,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    // --- Nefta ------------------------------------------------------------

    override fun neftaInitializationStart(
        sdkVersion: String,
        optimizationType: NeftaOptimizationType,
        userConsent: Boolean,
    ) {
        // Set the session params before the start event so it already carries them.
        neftaSessionParams = AnalyticsEvents.Initialization.sessionParams(optimizationType)
        // The session params set just above are merged in by `enrichParams`, on this event and
        // every later one.
        val event = AnalyticsEvents.Initialization.NeftaStart(
            sdkVersion = sdkVersion,
            optimizationType = optimizationType,
            userConsent = userConsent,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun neftaInitializationSuccess(sdkVersion: String, nuid: String, durationMs: Long) {
        // Goes through the same common pipeline as every other event.
        val event = AnalyticsEvents.Initialization.NeftaSuccess(
            sdkVersion = sdkVersion,
            nuid = nuid,
            durationMs = durationMs,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    override fun neftaInitializationFail(
        errorCode: String,
        errorDescription: String,
        sdkVersion: String?,
        durationMs: Long?,
    ) {
        // The SDK version and duration may be null when the failure comes before they are known.
        val event = AnalyticsEvents.Initialization.NeftaFail(
            errorCode = errorCode,
            errorDescription = errorDescription,
            sdkVersion = sdkVersion,
            durationMs = durationMs,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    fun webViewPreloadFail(mediationId: String, sdkVersion: String, error: Throwable) {
        // The exception's class name is reported, not its full stack.
        val errorName = error::class.java.simpleName ?: "Unknown"
        // May be null; it is passed to the event as is.
        val errorDescription = error.message
        val event = AnalyticsEvents.Initialization.WebViewPreloadFail(
            mediation = mediationId,
            sdkVersion = sdkVersion,
            errorType = errorName,
            errorMessage = errorDescription,
        )
        sendAnalyticsEvent(event.name, event.parameters)
    }

    // --- Banner view state (refresh enforcement) -------------------------

    override fun bannerViewOpportunityStart(opportunity: BannerViewOpportunity) {
        val event = AnalyticsEvents.Banner.ViewOpportunityStart(opportunity)
        // The banner view-opportunity start, stop and fail events all append the placement's
        // refresh policy.
        sendAnalyticsEvent(event.name, event.parameters + bannerRefreshPolicyParams(opportunity))
    }

    override fun bannerViewOpportunityStop(opportunity: BannerViewOpportunity) {
        val event = AnalyticsEvents.Banner.ViewOpportunityStop(opportunity)
        sendAnalyticsEvent(event.name, event.parameters + bannerRefreshPolicyParams(opportunity))
    }

    override fun bannerViewOpportunityFail(opportunity: BannerViewOpportunity, error: AdError) {
        val event = AnalyticsEvents.Banner.ViewOpportunityFail(opportunity, error)
        sendAnalyticsEvent(event.name, event.parameters + bannerRefreshPolicyParams(opportunity))
    }

    // --- Ad underlay --------------------------------------------------------

    override fun adUnderlaySkipped(opportunityParams: AdOpportunityParams) {
        val event = AnalyticsEvents.AdUnderlay.Skipped(opportunityParams)
        // Carries the opportunity's custom params per call.
        sendAnalyticsEvent(event.name, event.parameters, opportunityParams.customParams)
    }

    // --- Custom ad network impression ---------------------------------------

    override fun customImpression(impression: CustomAdImpression) {
        // The event is always sent, whether or not revenue is present.
        val event = AnalyticsEvents.CustomImpression.Start(impression)
        // Custom impressions are not counted for telemetry and drop the mediation keys.
        sendAnalyticsEvent(
            event.name,
            event.parameters,
            countForTelemetry = false,
            excludedKeys = MEDIATION_KEYS,
        )

        // An impression without revenue stops here, so no revenue sink sees it.
        val revenue = impression.revenue ?: return
        val currency = impression.currency

        // Singular receives the impression's source as the ad platform and no ad type.
        trackSingularRevenue(
            adPlatform = impression.source,
            currency = currency,
            revenue = revenue,
            adType = null,
        )
        // Firebase gets the fixed custom platform name, the provider placement id (or the
        // placement when that is empty), and `ad_format` only for a non-empty ad type.
        trackFirebaseImpression(
            adPlatform = CUSTOM_AD_PLATFORM,
            adSource = impression.source,
            adUnitName = impression.providerPlacementId.ifEmpty { impression.placement },
            adFormat = impression.adType.takeUnless { it.isEmpty() },
            currency = currency,
            revenue = revenue,
        )
        // An empty ad type is passed as null.
        trackMetaAdRevenue(
            amount = revenue,
            currency = currency,
            type = impression.adType.takeUnless { it.isEmpty() },
        )
    }

    /**
     * The single boundary every WildAds analytics event funnels through: telemetry counting,
     * the [WildAdsConfig.analyticsBlacklist] drop, the [WildAdsConfig.analyticsLibSuffixList]
     * `_lib` rename, param enrichment, custom params and exclusions, then the wrapper.
     * A blacklisted event returns before the rename. Telemetry and breadcrumbs key off the
     * original name.
     */
    private fun sendAnalyticsEvent(
        eventName: String,
        parameters: Map<String, String>,
        perCallCustomParams: Map<String, String> = emptyMap(),
        countForTelemetry: Boolean = true,
        excludedKeys: Set<String> = emptySet(),
    ) {
        // Counting and breadcrumbs run before the blacklist check, so a blacklisted event is still
        // counted.
        if (countForTelemetry) {
            telemetry.countEvent(eventName, parameters)
            logFirebaseBreadcrumb(eventName, parameters)
        }
        val config = adsConfig
        // With no config, the original name is used and nothing is dropped.
        val resolvedEventName = if (config == null) {
            eventName
        } else {
            // Patterns are regular expressions; an invalid pattern matches the exact event name.
            val isBlacklisted = config.analyticsBlacklist.any { pattern ->
                try {
                    // `matches` needs the whole name to match: `ads:cache-.*` matches
                    // `ads:cache-start`, but `cache` does not. Each pattern is compiled again for
                    // every event.
                    Regex(pattern).matches(eventName)
                } catch (e: Exception) {
                    // An unparsable pattern such as `ads:view[` matches only an event with exactly
                    // that name.
                    pattern == eventName
                }
            }
            // A blacklisted event reaches neither the wrapper nor the debug store.
            if (isBlacklisted) return
            val isLibSuffixed = config.analyticsLibSuffixList.any { pattern ->
                try {
                    // The rename list is matched against the original name, the same way as the
                    // blacklist.
                    Regex(pattern).matches(eventName)
                } catch (e: Exception) {
                    pattern == eventName
                }
            }
            // For example, `ads:view-start` becomes `ads:view-start_lib`.
            if (isLibSuffixed) "${eventName}_lib" else eventName
        }
        // Enrich with the common params, then merge the caller's params, then drop any excluded
        // keys. Strict precedence: WildAds defaults < persistent custom < per-call custom
        // < exclusion — an excluded key is removed last so it wins over a colliding custom param.
        // Note: excluding `mediation` or `sdkVersion` blanks that common param for every event.
        val streamParams = enrichParams(parameters)
        // Custom params may overwrite enriched keys, including `runtime_id` or memory stats.
        mergeCustomParams(streamParams, perCallCustomParams)
        // For example, excluding `free_memory_mb` removes that enriched key from every event.
        if (excludedEventParams.isNotEmpty()) streamParams.keys.removeAll(excludedEventParams)
        // Per-call exclusion, applied last so it also removes custom params with those keys.
        if (excludedKeys.isNotEmpty()) streamParams.keys.removeAll(excludedKeys)

        // The wrapper receives the resolved name, which carries `_lib` when the rename applied.
        platformWrapper.sendAnalyticsEvent(resolvedEventName, streamParams)
        // The debug store records exactly what the wrapper was given.
        DebugAnalyticsEventStore.recordEvent(resolvedEventName, streamParams)
    }

    /**
     * Overlays persistent then per-call custom params onto [target]. Empty keys are skipped;
     * a key that overrides an SDK param is used, with a warning once per key.
     */
    private fun mergeCustomParams(
        target: MutableMap<String, String>,
        perCallCustomParams: Map<String, String>,
    ) {
        // Snapshot of the SDK's own keys (event params plus enrichment), taken before any custom
        // param is applied so collisions are judged only against them.
        val sdkStarterKeys = target.keys.toHashSet()
        // The volatile map is read once, so the whole event uses one snapshot.
        val persistentCustomParams = customEventParams
        // Neither custom map has entries, so the payload stays as enriched.
        if (persistentCustomParams.isEmpty() && perCallCustomParams.isEmpty()) return

        // Persistent params go first and per-call params second, so per-call wins: persistent
        // {level=3} and per-call {level=5} give level=5.
        applyCustomParams(target, persistentCustomParams, sdkStarterKeys)
        applyCustomParams(target, perCallCustomParams, sdkStarterKeys)
    }

    private fun applyCustomParams(
        target: MutableMap<String, String>,
        customParams: Map<String, String>,
        sdkStarterKeys: Set<String>,
    ) {
        for ((key, value) in customParams) {
            if (key.isEmpty()) continue // invalid: an Analytics param needs a name
            // `add` returns true only the first time a key is seen, so each colliding key warns
            // once per reporter. A per-call key that overrides a persistent custom key without
            // touching an SDK key never warns.
            if (key in sdkStarterKeys && warnedCustomParamCollisions.add(key)) {
                WildLogger.log(
                    "[Analytics] a custom param overrides a reserved SDK key; using the game value key=$key",
                    LogLevel.WARNING,
                )
            }
            // The custom value replaces the SDK's value for a colliding key.
            target[key] = value
        }
    }

    private fun sendImpressionEvent(
        viewStart: IAnalyticsEvent,
        dropReason: String?,
        extraParams: Map<String, String>,
        perCallCustomParams: Map<String, String> = emptyMap(),
        countForTelemetry: Boolean = true,
    ) {
        // A dropped impression is wrapped in `StartDropped` with its reason instead of sending the
        // original view start.
        val event = dropReason?.let {
            AnalyticsEvents.View.StartDropped(viewStart, it)
        } ?: viewStart
        // A dropped impression is never counted for telemetry, whatever the caller asked.
        sendAnalyticsEvent(
            eventName = event.name,
            parameters = event.parameters + extraParams,
            perCallCustomParams = perCallCustomParams,
            countForTelemetry = dropReason == null && countForTelemetry,
        )
    }

    /**
     * Returns the drop reason when a MAX impression must be dropped (reported as a dropped
     * view start, with no ad revenue). Only [MediationId.MAX] impressions are checked, and only
     * when [MaxConfig.dropRevenueWithoutNetworkName] is on.
     */
    private fun impressionDropReason(adInfo: WildAdInfo): String? {
        // Every other mediation returns null here and is never dropped.
        if (adInfo.mediationId != MediationId.MAX) return null
        // Without a config, or without its MAX section, nothing is dropped.
        val config = adsConfig ?: return null
        val maxConfig = config.maxConfig ?: return null
        if (!maxConfig.dropRevenueWithoutNetworkName) return null
        val dropReason = when {
            // A null or blank network name drops the impression first: a null name gives
            // `missing_network_name`.
            adInfo.adNetworkName.isNullOrBlank() -> "missing_network_name"
            // A present but blank `max_ad_unit_id` gives `missing_ad_unit_id`; an absent key
            // yields null, which is not true, so the impression is kept.
            adInfo.internalParams["max_ad_unit_id"]?.isBlank() == true -> "missing_ad_unit_id"
            else -> return null
        }
        WildLogger.log(
            "[Analytics] dropped view-start and ad revenue for a forged impression drop_reason=$dropReason " +
                "ad_type=${adInfo.reportedAdType} ad_unit=${adInfo.adUnitId}",
            LogLevel.WARNING,
        )
        return dropReason
    }

    /**
     * Reports ad revenue to Singular, gated by [WildAdsConfig.trackSingularRevenue] and by the
     * Singular SDK being linked. Revenue is reported in USD with the impression's ad type.
     */
    private fun trackSingularRevenue(adInfo: WildAdInfo) {
        // The ad network name is passed as the ad platform.
        trackSingularRevenue(
            adPlatform = adInfo.adNetworkName,
            currency = "USD",
            revenue = adInfo.revenue,
            adType = adInfo.reportedAdType.stringValue,
        )
    }

    /**
     * Singular sink shared by the ad-info entry and [customImpression]. Without a config the
     * revenue is reported; the ad type is attached only when given. A failure in the Singular
     * SDK is reported to telemetry instead of propagating.
     */
    private fun trackSingularRevenue(
        adPlatform: String?,
        currency: String?,
        revenue: Double,
        adType: String?,
    ) {
        // A null config counts as enabled, so revenue is sent before any config arrives.
        val sinkEnabled = adsConfig?.trackSingularRevenue ?: true
        if (!sinkEnabled) return
        // A missing Singular artifact skips reporting; warnMissingRevenueSdks warns once.
        if (!linkedRevenueSdks().singular) return

        // Everything that calls into Singular is inside the try, so a failure is reported to
        // telemetry instead of reaching the view callbacks.
        try {
            var adData = SingularAdData(
                adPlatform,
                currency,
                revenue,
            )
            if (adType != null) {
                // If `withAdType` returns null, the ad data without a type is kept.
                adData = adData.withAdType(adType) ?: adData
            }
            // Sent only after the config flag and the linked-SDK check have both passed.
            Singular.adRevenue(adData)
        } catch (t: Throwable) {
            telemetry.reportError(
                code = TelemetryErrorCode.SINGULAR_REVENUE_FAILED,
                message = "Singular ad revenue reporting failed",
                throwable = t,
            )
        }
    }

    /**
     * Reports an impression to Firebase as Google Analytics' `ad_impression` event, gated by
     * [WildAdsConfig.trackFirebaseAnalytics] and by Firebase Analytics being linked.
     * `ad_platform` is the mediation, `ad_source` the ad network and `ad_unit_name` the ad unit.
     */
    private fun trackFirebaseImpression(adInfo: WildAdInfo) {
        // Passes the mediation id as the platform, the network as the source and the ad unit as
        // the unit name, with the format mapped by `firebaseAdFormat`.
        trackFirebaseImpression(
            adPlatform = adInfo.mediationId.toString(),
            adSource = adInfo.adNetworkName,
            adUnitName = adInfo.adUnitId,
            adFormat = firebaseAdFormat(adInfo.reportedAdType),
            currency = "USD",
            revenue = adInfo.revenue,
        )
    }

    /**
     * Firebase `ad_impression` sink shared by the ad-info entry and [customImpression].
     * `ad_format` is only set when [adFormat] is given. Without a config the event is sent;
     * a failure is reported to telemetry instead of propagating.
     */
    private fun trackFirebaseImpression(
        adPlatform: String,
        adSource: String?,
        adUnitName: String?,
        adFormat: String?,
        currency: String,
        revenue: Double,
    ) {
        // As with Singular, a null config counts as enabled.
        val sinkEnabled = adsConfig?.trackFirebaseAnalytics ?: true
        if (!sinkEnabled) return

        // A missing Firebase Analytics artifact skips reporting; warnMissingRevenueSdks warns once.
        if (!linkedRevenueSdks().firebaseAnalytics) return

        try {
            // The bundle is built inside the try, so any failure here is also reported to
            // telemetry.
            val bundle = Bundle()
            bundle.putString("ad_platform", adPlatform)
            bundle.putString("ad_source", adSource)
            // The source and unit name are put even when null.
            bundle.putString("ad_unit_name", adUnitName)
            if (adFormat != null) {
                bundle.putString("ad_format", adFormat)
            }
            bundle.putString("currency", currency)
            // Revenue is stored as a double under `value`, alongside the currency.
            bundle.putDouble("value", revenue)
            // The lazy `firebaseAnalytics` is first resolved here, inside the try, so a failure to
            // resolve it is caught and reported like a send failure.
            firebaseAnalytics.logEvent("ad_impression", bundle)
        } catch (t: Throwable) {
            telemetry.reportError(
                code = TelemetryErrorCode.FIREBASE_IMPRESSION_FAILED,
                message = "Firebase ad impression reporting failed",
                throwable = t,
            )
        }
    }

    /** Reports ad revenue to the Meta SDK through [metaAdRevenue]. Revenue is in USD. */
    private fun trackMetaAdRevenue(adInfo: WildAdInfo) {
        // The reported ad type is mapped by `metaAdType`.
        trackMetaAdRevenue(
            amount = adInfo.revenue,
            currency = "USD",
            type = metaAdType(adInfo.reportedAdType),
        )
    }

    /**
     * Meta ad-revenue sink shared by the ad-info entry and [customImpression]. Reports only when
     * a config enables [WildAdsConfig.trackFacebookAdRevenue] and the user has consented.
     */
    private fun trackMetaAdRevenue(amount: Double, currency: String?, type: String?) {
        // A null config counts as disabled here, unlike the Singular and Firebase gates.
        if (adsConfig?.trackFacebookAdRevenue != true) return
        // Consent is checked on every call, after the config gate.
        if (!ConsentManager.userConsent) return
        try {
            val result = metaAdRevenue.logAdImpression(
                amount,
                currency,
                type,
            )
            // SENT needs no action; the other two results are reported to telemetry without a
            // throwable.
            when (result) {
                MetaSendResult.SENT -> Unit
                MetaSendResult.UNAVAILABLE -> telemetry.reportError(
                    code = TelemetryErrorCode.META_REVENUE_FAILED,
                    message = "trackFacebookAdRevenue is on but the Meta SDK is not in this app",
                )
                MetaSendResult.NOT_INITIALIZED -> telemetry.reportError(
                    code = TelemetryErrorCode.META_REVENUE_FAILED,
                    message = "trackFacebookAdRevenue is on but the Meta SDK is not initialized",
                )
            }
        } catch (t: Throwable) {
            // Covers exceptions from the sink itself; the result cases above only cover normal
            // returns.
            telemetry.reportError(
                code = TelemetryErrorCode.META_REVENUE_FAILED,
                message = "Meta ad revenue reporting failed",
                throwable = t,
            )
        }
    }

    /** Maps [AdType] to Meta's ad type string. */
    private fun metaAdType(adType: AdType): String = when (adType) {
        // As a `when` expression, this must cover every `AdType`, so a new ad type will not
        // compile until it is mapped here.
        AdType.INTERSTITIAL -> "interstitial"
        AdType.REWARDED -> "rewarded_video"
        AdType.BANNER -> "banner"
    }

    /** Maps [AdType] to Firebase's `ad_format` value. */
    private fun firebaseAdFormat(adType: AdType): String = when (adType) {
        // As a `when` expression, this must cover every `AdType`, so a new ad type will not
        // compile until it is mapped here.
        AdType.INTERSTITIAL -> "Interstitial"
        AdType.REWARDED -> "RewardedVideo"
        AdType.BANNER -> "Banner"
    }

    /**
     * Uses the opportunity's [AdOpportunityParams.sessionViewStats] when present; otherwise
     * captures the session view stats for [adType].
     */
    private fun sessionViewParams(
        adOpportunityParams: AdOpportunityParams,
        adType: AdType,
    ): Map<String, String> {
        // Stats already held by the opportunity win over a live capture, so repeated events for
        // one opportunity report the same snapshot.
        val snapshot = adOpportunityParams.sessionViewStats ?: SessionViewStats.capture(adType)
        return snapshot.dictionary
    }

    /** Banners use the given stats, or capture the live banner session view stats. */
    private fun bannerSessionViewParams(stats: SessionViewStats? = null): Map<String, String> =
        (stats ?: SessionViewStats.capture(AdType.BANNER)).dictionary

    /**
     * With no config, or no banner config for this placement, the map is empty and nothing is
     * added.
     */
    private fun bannerRefreshPolicyParams(opportunity: BannerViewOpportunity): Map<String, String> =
        adsConfig?.getSpecificBannerConfig(opportunity.placementName)?.let { placementConfig ->
            mapOf(
                "pause_auto_refresh_during_full_screen_ads" to
                    placementConfig.pauseAutoRefreshDuringFullScreenAds.toString(),
            )
        } ?: emptyMap()

    /**
     * Enrichment keys are written over the event's own params, so an event param named
     * `runtime_id` or `mediation` is replaced.
     */
    private fun enrichParams(parameters: Map<String, String>): MutableMap<String, String> {
        val enriched = parameters.toMutableMap()

        // `runtime_id` rides on every event so a single SDK run's activity can be grouped.
        enriched["runtime_id"] = runtimeId.toString()

        // `first_install_id` is the platform wrapper's install identity.
        enriched["first_install_id"] = platformWrapper.getFirstInstallId()

        // `wild_ads_sdk_version` rides on every event so telemetry can be sliced by SDK build.
        enriched["wild_ads_sdk_version"] = "1.24.2"

        // `mediation` and `sdkVersion` come from the active adapter. `customImpression` strips
        // these two keys through `MEDIATION_KEYS`.
        activeMediationAdapter?.let {
            enriched["sdkVersion"] = it.version
            enriched["mediation"] = it.id.toString()
        }
        // Elapsed wall-clock time; for example, a start at 1000 and a send at 4500 give "3500".
        initializationStartTimestamp?.let {
            enriched["milliseconds_since_initialization_start"] =
                (System.currentTimeMillis() - it).toString()
        }
        initializationSuccessTimestamp?.let {
            enriched["milliseconds_since_initialization_success"] =
                (System.currentTimeMillis() - it).toString()
        }
        // For example, metadata {level=3} adds `user_metadata_level=3`.
        metadata?.toDictionary()?.forEach { (key, value) ->
            enriched["user_metadata_$key"] = value
        }

        // Session-constant Nefta params.
        enriched.putAll(neftaSessionParams)

        // Memory stats — free, cheap and interesting
        val (freeMemoryMB, usedMemoryMB, totalMemoryMB) = memoryMonitor.getDeviceMemoryMB()
        // The three device memory values come from one `getDeviceMemoryMB` call, so they describe
        // the same moment.
        enriched["free_memory_mb"] = freeMemoryMB.toString()
        enriched["used_memory_mb"] = usedMemoryMB.toString()
        enriched["total_memory_mb"] = totalMemoryMB.toString()
        // The total is also reported rounded up by `MemoryMonitor.roundUpToSoldRamSizeMB`.
        enriched["total_rounded_memory_mb"] =
            MemoryMonitor.roundUpToSoldRamSizeMB(totalMemoryMB).toString()

        // App heap diagnostics
        val heap = memoryMonitor.getAppHeapMemoryMB()
        // The heap values come from one `getAppHeapMemoryMB` call per event.
        enriched["java_heap_used_mb"] = heap.javaHeapUsed.toString()
        enriched["java_heap_max_mb"] = heap.javaHeapMax.toString()
        enriched["native_heap_allocated_mb"] = heap.nativeHeapAllocated.toString()

        return enriched
    }

    /**
     * Constants used only by `customImpression`.
     */
    private companion object {
        /** The `ad_platform` reported to Firebase for custom impressions. */
        @Deprecated("Ad platform name reported for custom impressions")
        const val CUSTOM_AD_PLATFORM = "custom"

        /** Common params stripped from custom impression events. */
        val MEDIATION_KEYS = setOf("mediation", "sdkVersion")
    }

    /** Warn once per colliding key, not per event. */
    private val warnedCustomParamCollisions = ConcurrentHashMap.newKeySet<String>()
}
