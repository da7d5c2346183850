package adsmanager.core.mediation

import adsmanager.core.adquality.IAdQualityMonitor
import adsmanager.core.adquality.NoOpAdQualityMonitor
import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.DebugAnalyticsEventStore
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdStrategyBlocks
import adsmanager.core.configuration.BackToBackConfig
import adsmanager.core.configuration.InterstitialPlacementConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.RewardedPlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.debug.BannerAdjustedDebugSnapshot
import adsmanager.core.debug.BannerBidFloorDebugSnapshot
import adsmanager.core.debug.ForcedAdBehavior
import adsmanager.core.debug.SdkDebugHooks
import adsmanager.core.internal.BannerBidFloorCalculator
import adsmanager.core.internal.BidCeilingCalculator
import adsmanager.core.internal.EcpmMultiplierCalculator
import adsmanager.core.internal.IBidCeilingCalculator
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IEcpmMultiplierCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.LoadTimelineRecorder
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.mediation.appharbr.AppHarbrController
import adsmanager.core.mediation.aps.ApsController
import adsmanager.core.mediation.forceclose.ForceCloseController
import adsmanager.core.mediation.headless.HeadlessMediationAdapter
import adsmanager.core.mediation.nefta.NeftaController
import adsmanager.core.mediation.none.NoAdsMediationAdapter
import adsmanager.core.mediation.strategies.BackToBackAdStrategy
import adsmanager.core.mediation.strategies.BannerAdjustedAdStrategy
import adsmanager.core.mediation.strategies.DefaultAdStrategy
import adsmanager.core.mediation.strategies.DurationAdjustedAdStrategy
import adsmanager.core.mediation.strategies.IFullScreenAdStrategy
import adsmanager.core.mediation.strategies.StoreReviewGuard
import adsmanager.core.mediation.strategies.StrategyDecision
import adsmanager.core.mediation.strategies.StrategySelector
import adsmanager.core.mediation.strategies.SwapAdStrategy
import adsmanager.core.mediation.wildMediation.WildMediationAdapter
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.content.ContextWrapper
import android.view.ViewGroup
import android.webkit.WebSettings

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connects the mediation adapter with the fullscreen cache controllers, the banner controllers
 * and the fullscreen ad strategies. Implements [IMediationController].
 *
 * Show calls evaluate every IFullScreenAdStrategy and let [StrategySelector] pick the decision.
 */
internal class MediationController(
    private val platformWrapper: IPlatformWrapper,
    private val adsAnalytics: IAnalyticsReporter,
    private val activity: Activity,
    private val memoryMonitor: IMemoryMonitor,
    private val bidFloorCalculator: IBidFloorCalculator,
    private val bidCeilingCalculator: IBidCeilingCalculator = BidCeilingCalculator(adsAnalytics),
    private val ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
    /**
     * Vetoes showing a banner, keyed by placement id. Returns null when the banner may show.
     */
    private val bannerGate: (placementId: String) -> AdError?,
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry,
    private val uiScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    internal val asyncScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val lifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get(),
    private val mediationFactories: List<IWildMediationAdapterFactory> = MediationAvailability.installedFactories,
    internal val forceCloseController: ForceCloseController = ForceCloseController(),
    private val currentActivityTracker: CurrentActivityTracker = CurrentActivityTracker(activity.application),
    private val bannerBidFloorCalculator: BannerBidFloorCalculator = BannerBidFloorCalculator(),
    /**
     * Builds the Nefta controller started during initialization.
     */
    private val neftaControllerFactory: () -> NeftaController = { NeftaController(activity, adsAnalytics) },
    private val createAppHarbrController: () -> AppHarbrController = { AppHarbrController(activity, telemetry = telemetry) },
    private val adQuality: IAdQualityMonitor = NoOpAdQualityMonitor,
) : IMediationController {

    // Default WebView user agent read during warm-up. A non-null value means the warm-up already
    // succeeded, so preInitializeWebView returns at once.
    private var userAgent: String? = null
    // Latest configuration. onConfigurationChanged replaces it even before initialization, but
    // initialize then overwrites it with its own argument.
    private var adsConfig: WildAdsConfig? = null
    private var metadata: IWildAdsMetadata? = null
    // Set by initialize. Several entry points treat null as "not initialized":
    // onConfigurationChanged skips propagation, trackAppEvent drops the event, and
    // showHostedBanner queues the request.
    private var mediationAdapter: IWildMediationAdapter? = null
    // Interstitial cache controller built by initialize. While it is null, readiness checks return
    // false, ad lists are empty and loads throw MediationNotInitialized.
    internal var interstitialController: WildFullScreenAdCacheController? = null
    internal var rewardedController: WildFullScreenAdCacheController? = null
    // Partner controllers are created only when the mediation is not NONE; otherwise they stay
    // null, and every call made through them here becomes a no-op.
    private var apsController: ApsController? = null
    private var neftaController: NeftaController? = null
    private var appHarbrController: AppHarbrController? = null
    // One guard is shared by both cache controllers, the four non-default strategies and the
    // readiness fallbacks, so a swap block seen in one place holds everywhere.
    private var storeReviewGuard: StoreReviewGuard? = null
    internal var bannerController: BannerController? = null
    // The five strategies in evaluation order. Null until initialize, and showFullScreenAd treats
    // null as not initialized.
    private var adStrategies: List<IFullScreenAdStrategy>? = null
    private var showExecutor: FullScreenShowExecutor? = null
    private var adsDelegate: IAdsDelegate? = null
    /** Last caller-chosen banner position; reapplied once the global banner is created. Null when hidden. */
    private var bannerPreferredPositions: BannerPositions? = null
    // Set only when startCachingVideoAds runs before the cache controllers exist. initialize reads
    // it once, right after building both controllers, and never resets it.
    private var videoCachingRequestedBeforeInit: Boolean = false

    /** Kept for the banner-adjusted debug snapshot preview. */
    private var bannerAdjustedStrategy: BannerAdjustedAdStrategy? = null

    /** Kept for the duration-adjusted debug snapshot preview. */
    private var durationAdjustedStrategy: DurationAdjustedAdStrategy? = null

    /** Read when a mediation factory builds its adapter. */
    internal var debugConsoleAvailableProvider: () -> Boolean = { DebugAnalyticsEventStore.consoleAvailable }

    /** Hosted banner controllers keyed by placement id; separate from the global [bannerController]. */
    internal val hostedBanners = ConcurrentHashMap<String, BannerController>()
    // Guards pendingHostedBanners, the writes to hostedBannersReady and hostedBannersRefusal, and
    // the create-or-reuse step for hosted controllers, so a placement cannot get two controllers.
    private val hostedBannersLock = Any()

    /** Hosted-banner work held until [initialize] finishes, keyed by placement id; last request per placement wins. */
    private val pendingHostedBanners = linkedMapOf<String, PendingHostedBanner>()

    // Both cache controllers call this through a lambda that reads the field on every call, so a
    // listener set after initialize still takes effect.
    private var fullScreenAdCachedListener: () -> Unit = {}
    // One recorder is shared by both cache controllers, so loadTimeline interleaves interstitial
    // and rewarded entries.
    private val loadTimelineRecorder = LoadTimelineRecorder()

    /** Ready latch set under [hostedBannersLock]. */
    @Volatile
    private var hostedBannersReady = false

    /** Terminal refusal set by [refuseHostedBanners], rejecting queued then future hosted calls. */
    private var hostedBannersRefusal: AdError? = null

    /** Set when the global banner could not be created. */
    @Volatile
    private var sdkBannerUnavailable = false

    // Lifecycle observers must be added on the main thread, so registration is posted to the
    // main-dispatcher scope rather than done on the constructing thread.
    init {
        uiScope.launch {
            lifecycleOwner.lifecycle.addObserver(ImpressionSessionTracker)
        }
    }

    // Metadata is read only when an installed factory builds its adapter, so it reaches the
    // adapter only if it is set before initialize.
    override fun setMetadata(metadata: IWildAdsMetadata) {
        this.metadata = metadata
    }

    // Suspends while partner controllers start and AppHarbr becomes ready. If
    // createMediationAdapter throws, everything from the adapter onward stays null, and the
    // controller keeps behaving as uninitialized.
    override suspend fun initialize(adsConfig: WildAdsConfig, adsDelegate: IAdsDelegate?) {
        this.adsConfig = adsConfig
        this.adsDelegate = adsDelegate
        // With mediation NONE, the WebView warm-up and the AppHarbr, APS and Nefta controllers are
        // skipped; route, apsController and the pairing signal stay null.
        if (adsConfig.mediation != MediationId.NONE) {
            preInitializeWebView()

            // AppHarbr comes first because its guard goes into the adapter dependencies and its
            // session params go into analytics.
            val appHarbr = createAppHarbrController().also { appHarbrController = it }

            // Passed as a function reference, so analytics pulls fresh session params each time
            // instead of a snapshot taken now.
            adsAnalytics.setAppHarbrParams(appHarbr::sessionAnalyticsParams)

            // AppHarbr initialization runs on Main, and only when the configuration carries an
            // AppHarbr section; awaitReady below is still called either way.
            adsConfig.appHarbrConfig?.let { harbrConfig ->
                withContext(Dispatchers.Main) {
                    appHarbr.start(harbrConfig, adsConfig.mediation)
                }
            }
            // APS is initialized before the adapter is created because installed factories receive
            // apsController through MediationAdapterDeps.
            ApsController(activity, telemetry = telemetry)
                .also {
                    it.initialize(
                        adsConfig = adsConfig,
                        defaultMediation = adsConfig.mediation,
                    )
                }
                .also { apsController = it }
            // Nefta is started here so that plan() can be asked for a route after the adapter
            // initializes.
            neftaControllerFactory().also { it.start(adsConfig) }.also { neftaController = it }
            // Waits for AppHarbr readiness before the adapter is created, so the adapter is built
            // only after this point.
            appHarbr.awaitReady()
        }
        // The adapter is registered with analytics as soon as it exists, before its own initialize
        // runs.
        val adapter = createMediationAdapter(adsConfig)
        mediationAdapter = adapter
        adsAnalytics.setMediationAdapter(adapter)

        // Cache settings are resolved once from the config and the adapter id, then shared by both
        // cache controllers.
        val cacheConfig = CacheConfigValidator.resolve(adsConfig, adapter.id, adsAnalytics)

        // The ceiling calculator gets the configuration first, then the resolved mediation id.
        bidCeilingCalculator.onConfigurationChanged(adsConfig)
        bidCeilingCalculator.onMediationResolved(adapter.id)

        // The adapter is initialized before any ad list is requested from it.
        adapter.initialize()

        // The route is null when mediation is NONE, because no Nefta controller exists then.
        val route = neftaController?.plan()
        val storeReviewGuard = StoreReviewGuard(adsConfig).also { storeReviewGuard = it }
        // Each cache controller gets the adapter's own ad list for its type, plus the shared
        // calculators, guard, route, recorder and cached-ad listener.
        val interstitial = WildFullScreenAdCacheController(
            adapter.createInterstitialAds(), bidFloorCalculator, bidCeilingCalculator, AdType.INTERSTITIAL, adsConfig, adapter.id,
            adsAnalytics, memoryMonitor, adsDelegate, lifecycleOwner, asyncScope, cacheConfig = cacheConfig,
            loadEventListener = loadTimelineRecorder,
            ecpmMultiplierCalculator = ecpmMultiplierCalculator,
            storeReviewGuard = storeReviewGuard,
            neftaPlan = route,
            onAdCached = { fullScreenAdCachedListener() },
        )
        interstitialController = interstitial

        val rewarded = WildFullScreenAdCacheController(
            adapter.createRewardedAds(), bidFloorCalculator, bidCeilingCalculator, AdType.REWARDED, adsConfig, adapter.id,
            adsAnalytics, memoryMonitor, adsDelegate, lifecycleOwner, asyncScope, cacheConfig = cacheConfig,
            loadEventListener = loadTimelineRecorder,
            ecpmMultiplierCalculator = ecpmMultiplierCalculator,
            storeReviewGuard = storeReviewGuard,
            neftaPlan = route,
            onAdCached = { fullScreenAdCachedListener() },
        )
        rewardedController = rewarded

        // Video caching requested before mediation initialization
        if (videoCachingRequestedBeforeInit) {
            // Replays a cache start requested before initialization, using the same trigger that
            // startCachingVideoAds uses after it.
            interstitialController?.startCache(LoadTrigger.MANUAL_CACHE_START)
            rewardedController?.startCache(LoadTrigger.MANUAL_CACHE_START)
        }

        // The global banner uses the fixed placement key "global-banner"; its gate is queried with
        // the same key.
        val globalBannerConfig = adsConfig.getSpecificBannerConfig("global-banner")
        if (globalBannerConfig.enabled) {
            // If the placement is disabled, or the adapter returns no banner, bannerController
            // stays null; sdkBannerUnavailable is latched only in the enabled branch.
            adapter.createBannerAd()?.let { platformBanner ->
                val bannerActivity = currentActivityTracker.foregroundActivity ?: activity
                // Attaches to the foreground activity when the tracker has one, otherwise to the
                // init activity, and carries any position showBanner stored before initialization.
                bannerController = BannerController(
                    ad = platformBanner,
                    analytics = adsAnalytics,
                    adsConfig = adsConfig,
                    activity = bannerActivity,
                    memoryMonitor = memoryMonitor,
                    bidCeilingCalculator = bidCeilingCalculator,
                    mediationId = adapter.id,
                    bannerPreferredPositions = bannerPreferredPositions,
                    adsDelegate = adsDelegate,
                    bannerGate = { bannerGate("global-banner") },
                    currentActivityProvider = { currentActivityTracker.foregroundActivity },
                    isFullScreenAdShowing = { isShowingFullScreenAd() },
                    scope = asyncScope,
                    bannerBidFloorCalculator = bannerBidFloorCalculator,
                    adQuality = adQuality,
                )
                // With automatic display off, a position requested before initialization is shown
                // now. When hideBanner cleared it, or it was never set, nothing is shown.
                if (!globalBannerConfig.enableAutomaticDisplay) {
                    bannerPreferredPositions?.let { bannerController?.showBanner(it) }
                }
            }
                // Latched when no global banner controller could be created.
                sdkBannerUnavailable = (bannerController == null)
        }

        // Replay hosted-banner work that arrived before initialization finished, under the same ready
        // flag [showHostedBanner] reads: flipping it and draining the map together means a
        // concurrent caller blocks only for the flag flip, never the replay itself.
        val queued = synchronized(hostedBannersLock) {
            // The latch is set before the queue is copied; any later showHostedBanner call then
            // sees it and stops queuing.
            hostedBannersReady = true
            pendingHostedBanners.toMap().also { pendingHostedBanners.clear() }
        }
        // The replay runs after the lock is released, so banner creation and onError callbacks
        // never run while holding it.
        replayPendingHostedBanners(queued)

        // The show executor's default provider reads currentActivity, while presentation in
        // showFullScreenAd uses foregroundActivity.
        val foregroundProvider = { currentActivityTracker.currentActivity }
        // Unknown block tokens are only warned about here, on every configuration update too; the
        // strategies still receive the full configuration.
        AdStrategyBlocks.warnUnrecognizedTokens(adsConfig.adNetworksBlockedFromStrategies)
        ImpressionSessionTracker.configureBannerBasis(adsConfig.costAdjustedConfig)
        // Only the default strategy is built without the store review guard.
        val defaultStrategy =
            DefaultAdStrategy(adsConfig, interstitial, rewarded)
        val swapStrategy =
            SwapAdStrategy(adsConfig, interstitial, rewarded, storeReviewGuard)
        val backToBackStrategy =
            BackToBackAdStrategy(adsConfig, interstitial, rewarded, storeReviewGuard)
        val bannerAdjustedStrategy =
            BannerAdjustedAdStrategy(adsConfig, interstitial, rewarded, storeReviewGuard).also { bannerAdjustedStrategy = it }
        val durationAdjustedStrategy =
            DurationAdjustedAdStrategy(adsConfig, interstitial, rewarded, storeReviewGuard).also { durationAdjustedStrategy = it }
        // Evaluations reach StrategySelector in this list order.
        adStrategies = listOf(
            defaultStrategy,
            swapStrategy,
            backToBackStrategy,
            bannerAdjustedStrategy,
            durationAdjustedStrategy,
        )
        // Built last. Because showFullScreenAd treats a null executor as uninitialized, a show
        // that races initialize fails with MediationNotInitialized until this assignment.
        showExecutor = FullScreenShowExecutor(
            activity, adsConfig, adsAnalytics, adsDelegate,
            forceCloseController = forceCloseController,
            determineFullscreenAdActivity = foregroundProvider,
            adQuality = adQuality,
        )
    }

    // The config is always stored, but it is forwarded only once an adapter exists. Forwarding
    // order: ceiling calculator, partners, adapter, cache controllers, guard, banners, strategies,
    // executor.
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
        AdStrategyBlocks.warnUnrecognizedTokens(newConfig.adNetworksBlockedFromStrategies)
        ImpressionSessionTracker.configureBannerBasis(newConfig.costAdjustedConfig)
        mediationAdapter?.let { adapter ->
            bidCeilingCalculator.onConfigurationChanged(newConfig)
            apsController?.onConfigurationChanged(newConfig)
            neftaController?.onConfigurationChanged(newConfig)
            appHarbrController?.onConfigurationChanged(newConfig)
            adapter.onConfigurationChanged(newConfig)
            interstitialController?.onConfigurationChanged(newConfig)
            rewardedController?.onConfigurationChanged(newConfig)
            storeReviewGuard?.onConfigurationChanged(newConfig)
            applyBannerConfig(newConfig)
            adStrategies?.forEach { it.onConfigurationChanged(newConfig) }
            showExecutor?.onConfigurationChanged(newConfig)
        }
    }

    // Only the adapter and Nefta are told about consent; before initialization the adapter part
    // does nothing.
    override fun onConsentChanged() {
        mediationAdapter?.onConsentChanged()
        neftaController?.onConsentChanged()
    }

    // The adapter is captured once, so the null check and the call use the same instance.
    override fun trackAppEvent(eventName: String, params: Map<String, String>) {
        val adapter = mediationAdapter
        if (adapter == null) {
            WildLogger.log("[Mediation] trackAppEvent dropped; the mediation is not initialized yet event=$eventName", LogLevel.DEBUG)
            return
        }
        // Any Throwable from the adapter is logged as a warning and swallowed, so tracking never
        // reaches the caller as an exception.
        try {
            adapter.trackAppEvent(eventName, params)
        } catch (e: Throwable) {
            WildLogger.log("[Mediation] trackAppEvent failed event=$eventName reason=${e.message}", LogLevel.WARNING, e)
        }
    }

    // Applies to the global banner and every live hosted banner; queued hosted requests pick up
    // the config when they are replayed.
    private fun applyBannerConfig(newConfig: WildAdsConfig) {
        bannerController?.onConfigurationChanged(newConfig)
        hostedBanners.values.forEach { it.onConfigurationChanged(newConfig) }
    }

    override fun setOnFullScreenAdCached(listener: () -> Unit) {
        fullScreenAdCachedListener = listener
    }

    // True if either controller reports an ad on screen; false before initialization.
    override fun isShowingFullScreenAd(): Boolean =
        interstitialController?.isAnyAdOnScreen() == true || rewardedController?.isAnyAdOnScreen() == true

    // A cached rewarded ad answers true straight away; otherwise a ready interstitial counts only
    // if the guard allows the swap and the placement allows fallback or swap. Example: no rewarded
    // ad, interstitial ready, guard open, enableFallbackToInterstitial true, so the result is
    // true.
    override fun isRewardedAdReady(placementId: String): Boolean {
        if (isRewardedAdCached()) return true
        val interstitialReady = interstitialController?.isAdReady() == true
        if (!interstitialReady) return false
        val guard = storeReviewGuard
        if (guard != null && guard.blocksSwapFromRvToInt()) {
            return false
        }
        val config = adsConfig?.getFullscreenSpecificConfig(placementId, AdType.REWARDED)
        // A missing config, or one that is not a rewarded placement config, disables the
        // interstitial fallback.
        if (config !is RewardedPlacementConfig) return false
        return config.enableFallbackToInterstitial || config.adTypeSwapConfig.enabled
    }

    override fun isRewardedAdCached(): Boolean = rewardedController?.isAdReady() == true

    override fun isInterstitialAdReady(): Boolean = interstitialController?.isAdReady() == true

    // Mirror of isRewardedAdReady: a cached rewarded ad can stand in only if the guard allows the
    // swap and the interstitial placement enables fallback or swap.
    override fun isInterstitialAdReady(placementId: String): Boolean {
        if (isInterstitialAdReady()) return true
        val rewardedReady = rewardedController?.isAdReady() == true
        if (!rewardedReady) return false
        val guard = storeReviewGuard
        if (guard != null && guard.blocksSwapFromIntToRv()) {
            return false
        }
        val config = adsConfig?.getFullscreenSpecificConfig(placementId, AdType.INTERSTITIAL)
        if (config !is InterstitialPlacementConfig) return false
        return config.enableFallbackToRewarded || config.adTypeSwapConfig.enabled
    }

    // An ad counts only if it is ready and not being shown. A missing adInfo counts as revenue
    // 0.0, so minRevenue 0.0 accepts any such ad, while minRevenue 0.5 rejects an ad with revenue
    // 0.4.
    private fun hasCachedAdWorth(minRevenue: Double, controller: WildFullScreenAdCacheController?): Boolean =
        controller?.ads?.any {
            it.isReady && !it.isBeingShown && (it.adInfo?.revenue ?: 0.0) >= minRevenue
        } == true

    override fun hasCachedAdWorth(minRevenue: Double): Boolean =
        hasCachedAdWorth(minRevenue, interstitialController) || hasCachedAdWorth(minRevenue, rewardedController)

    /** Null before initialization creates the guard. */
    override fun isStoreReviewGuardOpen(): Boolean? = storeReviewGuard?.isOpen()
    // Does nothing before initialization creates the guard.
    override fun rearmStoreReviewGuard() { storeReviewGuard?.rearm() }

    /** Throws MediationNotInitialized before initialization. */
    override fun loadInterstitialAdUnit(adUnitId: String) {
        // Both the adapter and the interstitial controller are required; either one missing throws
        // before anything is created.
        val adapter = mediationAdapter ?: throw AdError.MediationNotInitialized()
        val controller = interstitialController ?: throw AdError.MediationNotInitialized()

        // An existing unit is reused; otherwise one ad object is created and added, so repeated
        // calls with the same id never add duplicates.
        val existing = controller.ads.find { it.adUnitConfig.adUnitId == adUnitId }
        if (existing == null) {
            try {
                controller.addToAdsList(adapter.createInterstitialAd(adUnitId) ?: throw AdError.IncompatibleConfig("Ad unit not found in config"))
            } catch (_: Error) {
                throw AdError.IncompatibleConfig("Ad unit not found in config")
            }
        }

        // The load runs on asyncScope, so this returns before loading starts, and load failures
        // never reach the caller.
        asyncScope.launch {
            controller.loadSpecificAdUnit(adUnitId)
        }
    }

    /** Throws MediationNotInitialized before initialization. */
    override fun loadRewardedAdUnit(adUnitId: String) {
        // Same flow as loadInterstitialAdUnit, on the rewarded controller and with the adapter's
        // rewarded factory.
        val adapter = mediationAdapter ?: throw AdError.MediationNotInitialized()
        val controller = rewardedController ?: throw AdError.MediationNotInitialized()

        val existing = controller.ads.find { it.adUnitConfig.adUnitId == adUnitId }
        if (existing == null) {
            try {
                controller.addToAdsList(adapter.createRewardedAd(adUnitId) ?: throw AdError.IncompatibleConfig("Ad unit not found in config"))
            } catch (_: Error) {
                throw AdError.IncompatibleConfig("Ad unit not found in config")
            }
        }

        asyncScope.launch {
            controller.loadSpecificAdUnit(adUnitId)
        }
    }

    // False when the controller is missing, the unit is unknown, or the unit is not ready.
    override fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean {
        return interstitialController?.ads?.find { it.adUnitConfig.adUnitId == adUnitId }?.isReady ?: false
    }

    override fun isRewardedAdUnitLoaded(adUnitId: String): Boolean {
        return rewardedController?.ads?.find { it.adUnitConfig.adUnitId == adUnitId }?.isReady ?: false
    }

    // Every outcome is reported through onAdDisplayed: a non-null error means no ad was shown, and
    // a null error means an ad is on screen.
    override fun showFullScreenAd(
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit,
    ) {
        // The fields are copied to locals so the null checks and every later use see the same
        // instances, even if initialize runs at the same time.
        val interstitialController = interstitialController
        val rewardedController = rewardedController
        val showExecutor = showExecutor
        // The uninitialized path records both a view attempt and a view failure, matching the
        // not-ready path below, before it calls back.
        if (rewardedController == null || interstitialController == null ||
                adStrategies == null || showExecutor == null) {
            val error = AdError.MediationNotInitialized()
            adsAnalytics.viewAttempt(adOpportunity.getAdsViewParams())
            adsAnalytics.viewFail(error, adOpportunity)
            onAdDisplayed(error, adOpportunity)
            return
        }
        // Ready-ad and guard details are attached to the opportunity before the strategies read
        // it.
        adOpportunity.insertReadyAdsInfo(interstitialController, rewardedController)
        storeReviewGuard?.let(adOpportunity::insertStoreReviewGuardInfo)
        // The natural decision comes from the strategies; an armed debug behavior may then replace
        // it.
        val decision = applyArmedAdBehavior(
            selectStrategy(adOpportunity), adOpportunity, interstitialController, rewardedController,
        )
        // Strategy info is recorded before the decision event is reported, so that event carries
        // it.
        decision?.let { adOpportunity.insertSelectedStrategyInfo(it.strategy, it.revenue) }
        adsAnalytics.viewOpportunityDecision(adOpportunity)
        // A withheld decision takes priority over its plan and ends the call without any view
        // attempt.
        if (decision?.withheld == true) {
            reportWithheld(decision, adOpportunity, onAdDisplayed)
            return
        }
        // No decision, or a decision without a plan, becomes AdNotReady.
        val plan = decision?.plan
        if (decision == null || plan == null) {
            adsAnalytics.viewAttempt(adOpportunity.getAdsViewParams())
            val viewError = AdError.AdNotReady()
            adsAnalytics.viewFail(viewError, adOpportunity)
            onAdDisplayed(viewError, adOpportunity)
            return
        }
        adOpportunity.insertSelectedStrategyInfo(decision.strategy, decision.revenue)
        // The ad underlay activity never presents; fall back to the init activity instead.
        val foreground = currentActivityTracker.foregroundActivity?.takeIf { it !is AdUnderlayActivity }
        // The presenter is fixed once; the executor's provider keeps returning this same activity
        // even if the foreground changes during the show.
        val presenter = foreground ?: this@MediationController.activity
        WildLogger.log(
            "[Show] presenting activity=${presenter.javaClass.simpleName}" +
                " source=${if (foreground != null) "FOREGROUND" else "INIT_FALLBACK"}",
            LogLevel.DEBUG,
        )
        // Banners pause only after a successful display. Both a failed display and a close resume
        // banners and update the session tracker's fullscreen pause flag before the caller's
        // callback runs.
        showExecutor.show(
            plan = plan,
            determinePresentingActivity = { presenter },
            adOpportunity = adOpportunity,
            onAdRewarded = onAdRewarded,
            onAdClosed = { data ->
                resumeBannersAfterFullScreenAd()
                ImpressionSessionTracker.setBannerPaused(ImpressionSessionTracker.BannerPause.FULL_SCREEN_AD, false)
                onAdClosed?.invoke(data)
            },
            onAdDisplayed = { error, params ->
                if (error == null) pauseBannersBehindFullScreenAd() else resumeBannersAfterFullScreenAd()
                ImpressionSessionTracker.setBannerPaused(ImpressionSessionTracker.BannerPause.FULL_SCREEN_AD, error == null)
                onAdDisplayed(error, params)
            },
        )
    }

    /** Pauses every banner while a fullscreen ad is displayed. */
    private fun pauseBannersBehindFullScreenAd() {
        // Covers the global banner and every live hosted banner; queued hosted requests are
        // unaffected.
        bannerController?.onFullScreenAdDisplayed()
        hostedBanners.values.forEach { it.onFullScreenAdDisplayed() }
    }

    /** Resumes every banner after a fullscreen ad closes or fails to show. */
    private fun resumeBannersAfterFullScreenAd() {
        bannerController?.onFullScreenAdDismissed()
        hostedBanners.values.forEach { it.onFullScreenAdDismissed() }
    }

    /** Returns AdNotReady once the global banner is known to be unavailable. */
    override fun showBanner(positions: BannerPositions): AdError? {
        // Once the latch is set, every call returns AdNotReady and the position is not stored.
        // Before initialization the position is stored and null is returned.
        if (sdkBannerUnavailable) return AdError.AdNotReady()
        bannerPreferredPositions = positions
        bannerController?.showBanner(positions)
        return null
    }

    override fun hideBanner() {
        // Clearing the stored position keeps initialize from reapplying an old position after a
        // hide.
        bannerPreferredPositions = null
        bannerController?.hideBanner()
    }

    override val displayedBannerSize: BannerAdSize?
        get() = bannerController?.displayedBannerSize

    // Affects only the global banner; hosted banners are destroyed by placement id.
    override fun destroyBanner() {
        bannerController?.destroyBanner()
    }

    // Re-evaluates the global banner and every live hosted banner.
    override fun reevaluateBanner() {
        bannerController?.reevaluateBanner()
        hostedBanners.values.forEach { it.reevaluateBanner() }
    }

    /** Builds or reuses a BannerController per placement and shows it in the container. */
    override fun showHostedBanner(
        placementId: String,
        container: ViewGroup,
        onError: ((AdError) -> Unit)?,
    ): AdError? {
        // Both are read once inside the lock below; a null in either means the request is queued rather
        // than served.
        val adapter: IWildMediationAdapter?
        val config: WildAdsConfig?
        // Read in one block, never one check then another: terminal refusal rejects every pending
        // item and every future call; queuing taken outside that block could latch after the reject
        // pass, stranding a placement forever.
        val storedRefusal: AdError?
        val pending: Boolean
        synchronized(hostedBannersLock) {
            storedRefusal = hostedBannersRefusal
            adapter = mediationAdapter
            config = adsConfig
            // Queued only if no refusal exists and initialization is not finished. Example: called
            // before initialize, so the request is queued and the result is null. A repeat call
            // for the same placement overwrites the earlier queued entry.
            pending = storedRefusal == null && (!hostedBannersReady || adapter == null || config == null)
            if (pending) pendingHostedBanners[placementId] = PendingHostedBanner(WeakReference(container), onError)
        }
        // A stored refusal rejects the call right away, and the request is not queued.
        storedRefusal?.let { refusal -> return refuseHostedBanner(placementId, refusal) }
        // A queued request returns null now; any later refusal reaches the caller only through
        // onError.
        if (pending || adapter == null || config == null) return null
        // Refuses only when the placement is explicitly disabled; a placement missing from the
        // config continues with defaults.
        if (config.bannerPlacementConfigs[placementId]?.enabled == false) {
            return refuseHostedBanner(placementId, AdError.DisabledPlacement())
        }
        // The activity is resolved before the lock is taken; it is used both for a new controller
        // and for showHosted.
        val activity = activityOf(container)
        val placement = config.bannerPlacementConfigs[placementId]
        // Create-or-reuse happens under the lock, so concurrent calls for one placement share a
        // single controller. synchronized is inline, so the early returns below leave the method
        // and release the lock.
        synchronized(hostedBannersLock) {
            // An existing controller for the placement is reused as-is; only its container and
            // activity come from this call.
            hostedBanners[placementId] ?: run {
            // Fail fast when no banner ad unit is available for a hosted banner.
            val adUnitId = pickHostedBannerAdUnit(adapter)
                ?: return refuseHostedBanner(
                    placementId,
                    AdError.IncompatibleConfig("no banner ad unit for a hosted banner"),
                    level = LogLevel.WARNING,
                )
            // The placement's format and adaptive flag are used only when a new controller is
            // created; a null banner is refused with the same message as a missing ad unit.
            val ad = adUnitId.let { adapter.createBannerAd(it, placement?.bannerFormat, placement?.adaptiveBanner ?: false) }
                ?: return refuseHostedBanner(
                    placementId,
                    AdError.IncompatibleConfig("no banner ad unit for a hosted banner"),
                    level = LogLevel.WARNING,
                )
            // A hosted controller has no preferred positions and gets a fixed height only when the
            // configured value is positive; its release callback removes it from the map.
            BannerController(
                ad = ad,
                analytics = adsAnalytics,
                adsConfig = config,
                activity = activity,
                memoryMonitor = memoryMonitor,
                bidCeilingCalculator = bidCeilingCalculator,
                mediationId = adapter.id,
                bannerPreferredPositions = null,
                adsDelegate = adsDelegate,
                bannerGate = { bannerGate(placementId) },
                adQuality = adQuality,
                hostedHeightDp = placement?.bannerHeightDp?.takeIf { it > 0 },
                scope = asyncScope,
                placementId = placementId,
                container = container,
                onHostDestroyed = { destroyed ->
                    if (hostedBanners.remove(placementId, destroyed)) {
                        // The conditional remove above lets this run only while the map still
                        // holds this exact controller, so a late release from a replaced
                        // controller cannot destroy the current one.
                        destroyed.destroyBanner()
                        destroyed.release()
                    }
                },
            ).also { hostedBanners[placementId] = it }
            }
        }.showHosted(container, activity)
        // showHosted runs outside the lock for both reused and newly built controllers.
        return null
    }

    // Logs the refusal, reports a banner view-opportunity failure and returns the same error, so
    // callers can return it or pass it to onError in one step.
    private fun refuseHostedBanner(
        placementId: String,
        error: AdError,
        level: LogLevel = LogLevel.DEBUG,
    ): AdError {
        WildLogger.log(
            "[Banner] hosted banner not shown placement=$placementId reason=${error.message}",
            level,
        )
        adsAnalytics.bannerViewOpportunityFail(BannerViewOpportunity(placementId), error)
        return error
    }

    /**
     * The first of the adapter's hosted banner ad units not held by a live hosted banner;
     * falls back to the first one when all are in use, null when the adapter lists none.
     */
    private fun pickHostedBannerAdUnit(adapter: IWildMediationAdapter): String? {
        // Example: pool [a, b] with a in use gives b; with both in use it gives a; an empty pool
        // gives null.
        val pool = adapter.getHostedBannerAdUnitIds()
        // Only live hosted controllers count as in use; queued requests hold no unit.
        val inUse = hostedBanners.values.mapTo(HashSet()) { it.adUnitId }
        return pool.firstOrNull { it !in inUse } ?: pool.firstOrNull()
    }

    /** Container's declaring Activity; foreground/INIT_FALLBACK only if it has none. */
    private fun activityOf(container: ViewGroup): Activity =
        generateSequence(container.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
            ?: currentActivityTracker.foregroundActivity
            ?: activity

    // The refusal is permanent: from now on every showHostedBanner call returns it, and nothing is
    // ever queued again.
    override fun refuseHostedBanners(error: AdError) {
        // Set within the same turn as the flush: every queued item completes now,
        // every later call refuses in its own turn. Refusal fires outside the
        // lock, mirroring the replay's convention.
        val flushed = synchronized(hostedBannersLock) {
            hostedBannersRefusal = error
            pendingHostedBanners.toMap().also { pendingHostedBanners.clear() }
        }
        // Each flushed request gets the refusal through its own onError; requests without a
        // callback are still reported to analytics.
        flushed.forEach { (placementId, item) ->
            item.onError?.invoke(refuseHostedBanner(placementId, error))
        }
    }

    // Dropping the queued entry keeps a hide issued before initialization from being undone by the
    // replay.
    override fun hideHostedBanner(placementId: String) {
        synchronized(hostedBannersLock) { pendingHostedBanners.remove(placementId) }
        hostedBanners[placementId]?.hideBanner()
    }

    override fun getDisplayedHostedBannerSize(placementId: String): BannerAdSize? =
        hostedBanners[placementId]?.displayedBannerSize

    // A queued request is dropped as well, so a destroy before initialization prevents a later
    // replay.
    override fun destroyHostedBanner(placementId: String) {
        synchronized(hostedBannersLock) { pendingHostedBanners.remove(placementId) }
        hostedBanners.remove(placementId)?.let {
            it.destroyBanner()
            it.release()
        }
    }

    // Runs once per initialize on the queue copied under the lock, in insertion order, because the
    // queue is a linked map.
    private fun replayPendingHostedBanners(pending: Map<String, PendingHostedBanner>) {
        for ((placementId, item) in pending) {
            // The container is held weakly, so it may already be collected by the time of the
            // replay.
            val container = item.container.get()
            if (container == null) {
                WildLogger.log(
                    "[Banner] hosted banner request dropped placement=$placementId reason=container_collected",
                    LogLevel.DEBUG,
                )
                continue
            }
            // Check the gate again before showing the queued request.
            bannerGate(placementId)?.let { refusal ->
                item.onError?.invoke(refuseHostedBanner(placementId, refusal))
                continue
            }
            // The ready latch is already set, so this call either shows, refuses, or returns a
            // refusal stored in the meantime; any error goes to the request's onError.
            showHostedBanner(placementId, container, item.onError)?.let { refusal ->
                item.onError?.invoke(refusal)
            }
        }
    }

    // If either controller exists, caching starts now; otherwise the request waits for initialize.
    override fun startCachingVideoAds() {
        if (interstitialController != null || rewardedController != null) {
            interstitialController?.startCache(LoadTrigger.MANUAL_CACHE_START)
            rewardedController?.startCache(LoadTrigger.MANUAL_CACHE_START)
        } else {
            // Not initialized yet: caching starts once the controllers exist
            videoCachingRequestedBeforeInit = true
        }
    }

    /**
     * Instantiates the [IWildMediationAdapter] the active [WildAdsConfig.mediation] selects: [HeadlessMediationAdapter]
     * for HEADLESS, [WildMediationAdapter] for TEST_MEDIATION, [NoAdsMediationAdapter] for NONE, otherwise the
     * matching installed factory.
     *
     * @throws AdError.MediationNotAvailable when no installed factory matches the mediation
     */
    private fun createMediationAdapter(adsConfig: WildAdsConfig): IWildMediationAdapter =
        when (adsConfig.mediation) {
            // These mediations are built here directly; only other ids go through the installed
            // factories.
            MediationId.HEADLESS -> HeadlessMediationAdapter(adsConfig, memoryMonitor, adsAnalytics, activity, asyncScope)
            MediationId.TEST_MEDIATION -> WildMediationAdapter(adsConfig, memoryMonitor, adsAnalytics, activity)
            MediationId.NONE -> NoAdsMediationAdapter()
            else -> {
                // The first factory with a matching id wins; if none matches,
                // MediationNotAvailable is thrown and initialize stops.
                val factory = mediationFactories.firstOrNull { it.id == adsConfig.mediation }
                    ?: throw AdError.MediationNotAvailable(adsConfig.mediation.name)
                // Deps prefer the foreground activity and carry optional partner state; APS and
                // the AppHarbr guard are null when those controllers were not created.
                factory.create(
                    MediationAdapterDeps(
                        adsConfig = adsConfig,
                        memoryMonitor = memoryMonitor,
                        activity = currentActivityTracker.foregroundActivity ?: activity,
                        adsAnalytics = adsAnalytics,
                        platformWrapper = platformWrapper,
                        metadata = metadata,
                        apsController = apsController,
                        telemetry = telemetry,
                        pairingSignalProvider = appHarbrController?.guard(),
                        debugConsoleAvailable = debugConsoleAvailableProvider(),
                    ),
                )
            }
        }

    // A withheld decision is reported as an opportunity success, while the caller receives
    // AdWithheld and no view attempt is recorded.
    private fun reportWithheld(
        decision: StrategyDecision,
        adOpportunity: AdOpportunityParams,
        onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit,
    ) {
        adOpportunity.insertSelectedStrategyInfo(decision.strategy, decision.revenue)
        WildLogger.log("[Show] withheld placement=${adOpportunity.placementId} ad_type=${adOpportunity.placementAdType}", LogLevel.INFO)
        adsAnalytics.viewOpportunitySuccess(adOpportunity)
        onAdDisplayed(AdError.AdWithheld(), adOpportunity)
    }

    // Runs after strategy selection and may replace its decision; it returns the original decision
    // whenever no behavior is armed or the armed behavior does not apply.
    private fun applyArmedAdBehavior(
        selected: StrategyDecision?,
        adOpportunity: AdOpportunityParams,
        interstitialController: WildFullScreenAdCacheController,
        rewardedController: WildFullScreenAdCacheController,
    ): StrategyDecision? {
        val behavior = SdkDebugHooks.armedAdBehavior
        // Without an armed behavior, the natural decision passes through unchanged.
        if (behavior == ForcedAdBehavior.NONE) return selected
        val requested = adOpportunity.placementAdType
        // The primary queue belongs to the requested type and the partner queue to the other one;
        // any non-rewarded request counts as interstitial.
        val (primary, partner) = if (requested == AdType.REWARDED) {
            rewardedController to interstitialController
        } else {
            interstitialController to rewardedController
        }
        val outcome = ForcedAdBehaviorPlanner.plan(
            behavior = behavior,
            placementAdType = requested,
            selected = selected,
            placementTypeAds = primary.orderedCandidatesAds,
            otherTypeAds = partner.orderedCandidatesAds,
            backToBackConfig = adsConfig
                ?.getFullscreenSpecificConfig(adOpportunity.placementId, requested)
                ?.backToBackConfig
                ?: BackToBackConfig(enabled = true),
        )
        val location = "placement=${adOpportunity.placementId} ad_type=$requested"
        // Both outcomes record a readable result in the debug hooks; a skipped behavior is logged
        // as a warning and keeps the original decision.
        return when (outcome) {
            is ForcedAdBehaviorPlanner.Outcome.Applied -> {
                SdkDebugHooks.lastForcedAdBehaviorOutcome =
                    "${behavior.label} applied to ${adOpportunity.placementId} ($requested)"
                WildLogger.log("[Debug] forced ad behavior applied behavior=${behavior.name} $location", LogLevel.INFO)
                outcome.decision
            }
            is ForcedAdBehaviorPlanner.Outcome.Skipped -> {
                SdkDebugHooks.lastForcedAdBehaviorOutcome =
                    "${behavior.label} not applicable: ${outcome.reason} at ${adOpportunity.placementId} ($requested)"
                WildLogger.log(
                    "[Debug] forced ad behavior not applicable behavior=${behavior.name} $location " +
                        "reason=${outcome.reason}",
                    LogLevel.WARNING,
                )
                selected
            }
            null -> selected
        }
    }

    // Every strategy is evaluated, even those that will lose, before the selector picks; the
    // result is null before initialization.
    private fun selectStrategy(adOpportunity: AdOpportunityParams): StrategyDecision? {
        val strategies = adStrategies ?: return null
        val evaluations = strategies.map { it.evaluateStrategy(adOpportunity) }
        return StrategySelector.select(evaluations, adOpportunity, adsConfig)
    }

    // Banners have no fullscreen controller here, so BANNER always yields null.
    override fun getSpecificAdInfo(adUnitId: String, adType: AdType): WildAdInfo? =
        when (adType) {
            AdType.INTERSTITIAL -> interstitialController?.ads?.find { it.adUnitConfig.adUnitId == adUnitId }?.adInfo
            AdType.REWARDED -> rewardedController?.ads?.find { it.adUnitConfig.adUnitId == adUnitId }?.adInfo
            AdType.BANNER -> null
        }

    // Returns false for banners, for an unknown unit, or before initialization; otherwise it
    // returns the unit's own result.
    override fun simulateExpiredReload(adUnitId: String, adType: AdType, fails: Boolean): Boolean {
        val controller = when (adType) {
            AdType.INTERSTITIAL -> interstitialController
            AdType.REWARDED -> rewardedController
            AdType.BANNER -> null
        }
        return controller?.ads?.find { it.adUnitConfig.adUnitId == adUnitId }
            ?.simulateExpiredReload(fails) == true
    }

    // Requires AppHarbr to be watching rewarded ads; otherwise false, even when ads are cached.
    override fun simulateCreativeCloseOnNextRewarded(afterMs: Long): Boolean {
        val harbr = appHarbrController
        if (harbr == null || !harbr.isWatching(AdType.REWARDED)) return false
        val controller = rewardedController
        val ads = controller?.ads ?: return false
        // One flag shared by every armed ad: compareAndSet lets exactly one ad take the close.
        val consumed = AtomicBoolean(false)
        val tryFireNow: () -> Boolean = { consumed.compareAndSet(false, true) }
        // Every ad gets armed; only the first to fire consumes the close.
        return ads.map { it.simulateCreativeClose(afterMs, tryFireNow) }.any { it }
    }

    override fun launchCreativeCheckDashboard(): Boolean =
        appHarbrController?.launchIntegrationDashboard() == true

    // Candidates without adInfo become a default WildAdInfo, so the list keeps the candidates'
    // length and order.
    override fun getPrioritizedRewardedAds(): List<WildAdInfo> =
        rewardedController?.orderedCandidatesAds?.map { it.adInfo ?: WildAdInfo() } ?: emptyList()

    override fun getPrioritizedInterstitialAds(): List<WildAdInfo> =
        interstitialController?.orderedCandidatesAds?.map { it.adInfo ?: WildAdInfo() } ?: emptyList()

    // Empty before initialization.
    override fun getInterstitialAdUnitIds(): List<String> =
        interstitialController?.adUnitIds ?: emptyList()

    override fun getRewardedAdUnitIds(): List<String> =
        rewardedController?.adUnitIds ?: emptyList()

    override val mediationId: MediationId
        // Falls back to LEVEL_PLAY before initialize() creates the adapter.
        get() = mediationAdapter?.id ?: MediationId.LEVEL_PLAY

    /** Per-unit snapshots across both fullscreen controllers; empty before mediation initialization. */
    override fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> =
        (interstitialController?.loadStateSnapshots.orEmpty()) +
            (rewardedController?.loadStateSnapshots.orEmpty())

    /** One cache-limit snapshot per initialized fullscreen controller. */
    override fun getCacheLimitDebugSnapshots(): List<CacheLimitDebugSnapshot> =
        listOfNotNull(
            interstitialController?.cacheLimitDebugSnapshot,
            rewardedController?.cacheLimitDebugSnapshot,
        )

    /** Load behavior label of the fullscreen controllers; "—" before mediation initialization. */
    override fun getLoadBehavior(): String = interstitialController?.loadBehaviorLabel()
        ?: rewardedController?.loadBehaviorLabel() ?: "—"

    // Null when no global banner controller exists.
    override val bannerBidFloorDebugSnapshot: BannerBidFloorDebugSnapshot?
        get() = bannerController?.bidFloorDebugSnapshot()

    override val bannerAdjustedDebugSnapshot: BannerAdjustedDebugSnapshot?
        get() {
            // Null before any configuration is stored. The strategy previews are null until
            // initialize builds the strategies.
            val config = adsConfig ?: return null
            val strategy = bannerAdjustedStrategy
            val cost = config.costAdjustedConfig
            val duration = config.costAdjustedConfig.durationAdjustedConfig
            return BannerAdjustedDebugSnapshot(
                costConfig = cost,
                interstitialCost = strategy?.preview(AdType.INTERSTITIAL),
                rewardedCost = strategy?.preview(AdType.REWARDED),
                durationConfig = duration,
                interstitialDuration = durationAdjustedStrategy?.preview(AdType.INTERSTITIAL),
            )
        }

    // A snapshot of the shared recorder, so the caller does not see later entries.
    override val loadTimeline: List<LoadTimelineRecorder.Entry>
        get() = loadTimelineRecorder.snapshot()

    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun preInitializeWebView() {
        // Warms up WebView by reading the default user agent once
        if (userAgent != null) return
        // The call runs on asyncScope's dispatcher, or on Default if that context has none,
        // keeping WebView startup off the calling thread.
        withContext(asyncScope.coroutineContext[CoroutineDispatcher] ?: Dispatchers.Default) {
            try {
                // On failure the error goes to telemetry and userAgent stays null, so the next
                // initialize tries again.
                userAgent = WebSettings.getDefaultUserAgent(activity)
            } catch (e: Exception) {
                telemetry.reportError(
                    TelemetryErrorCode.WEBVIEW_PRELOAD_FAILED,
                    e.message ?: "getDefaultUserAgent failed",
                    e,
                )
            }
        }
    }

    // The container is held weakly, so a queued request does not keep a view alive; onError is
    // held strongly until the request is replayed or flushed.
    private class PendingHostedBanner(
        val container: WeakReference<ViewGroup>,
        val onError: ((AdError) -> Unit)?,
    )
}
