package adsmanager.core

import adsmanager.core.adquality.AdQualityWrapper
import adsmanager.core.adquality.IAdQualityMonitor
import adsmanager.core.adquality.NoOpAdQualityMonitor
import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.AnalyticsReporter
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.FacebookAppEventsSink
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.NoFillReason
import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.HostedBannerFrame
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IOfflineBypassListener
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.IWildlifeAdsManager
import adsmanager.core.api.LogLevel
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.api.PlacementState
import adsmanager.core.api.PlatformWrapperBuilder
import adsmanager.core.api.WildAdsMetadata
import adsmanager.core.configuration.AdsConfigController
import adsmanager.core.configuration.ConfigurationManager
import adsmanager.core.configuration.IConfigurationManager
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.MediationTestMode
import adsmanager.core.configuration.OfflineBypassConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.debug.AdBehaviorPanel
import adsmanager.core.debug.BannerMonitorPanel
import adsmanager.core.debug.DebugPreferences
import adsmanager.core.debug.DebugUiLauncher
import adsmanager.core.debug.LoadMonitorPanel
import adsmanager.core.internal.BannerBidFloorCalculator
import adsmanager.core.internal.BidFloorCalculator
import adsmanager.core.internal.Clock
import adsmanager.core.internal.EcpmMultiplierCalculator
import adsmanager.core.internal.ElapsedRealtimeClock
import adsmanager.core.internal.HostedBannerSlots
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IEcpmMultiplierCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.IPlacementManager
import adsmanager.core.internal.IdleInputHook
import adsmanager.core.internal.IdleInterstitialController
import adsmanager.core.internal.MainThreadDelayedRunner
import adsmanager.core.internal.MemoryMonitor
import adsmanager.core.internal.PersistentViewInterruptTracker
import adsmanager.core.internal.PlacementManager
import adsmanager.core.internal.SharedPreferencesEcpmUserFloorStore
import adsmanager.core.internal.SharedPreferencesInterruptedViewStore
import adsmanager.core.internal.SharedPreferencesLastSessionEcpmStore
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.internal.utils.DateChecker
import adsmanager.core.mediation.CurrentActivityTracker
import adsmanager.core.mediation.IMediationController
import adsmanager.core.mediation.MediationAvailability
import adsmanager.core.mediation.MediationController
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.offline.AndroidBlockingPopup
import adsmanager.core.offline.AndroidConnectorReader
import adsmanager.core.offline.BlockingPopup
import adsmanager.core.offline.BroadcastConnectivitySignals
import adsmanager.core.offline.ConnectivitySignals
import adsmanager.core.offline.OfflineBypassMonitor
import adsmanager.core.telemetry.AdsTelemetryController
import adsmanager.core.telemetry.NoOpAdsTelemetryController
import adsmanager.core.telemetry.OtlpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.telemetry.TelemetryIdentity
import adsmanager.core.telemetry.TelemetrySpool
import adsmanager.core.utils.DeviceFormFactor
import adsmanager.core.utils.WildAdsDeviceInfo
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.view.ViewGroup

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import java.util.ServiceLoader
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Orchestrates ads operations on MAX or LevelPlay SDKs depending on app config.
 *
 * Responsible for intercepting showAd function calls, evaluating if they can be shown based on different
 * conditions, such as min time btw interstitials ads, memory limit exceeded, device not capable, etc.
 *
 * If approved, ads will be shown on the configured mediation SDK.
 */
class WildlifeAdsManager : IWildlifeAdsManager, DefaultLifecycleObserver {
    /**
     * Host activity from the constructor. It builds storage and platform components, and
     * getForegroundActivity falls back to it when the tracker has no foreground activity and it is
     * neither finishing nor destroyed.
     */
    private val activity: Activity // from constructor
    /**
     * In the first constructor this one memory monitor is shared by placement rules, analytics,
     * the configuration manager and the mediation; blockInitializationIfRefused also asks it
     * whether total memory is below the config's minimum.
     */
    internal val memoryMonitor: IMemoryMonitor
    /**
     * Placement rule engine: canShowPlacement and canShowBanner return null when a show is allowed
     * and an AdError otherwise; adClosed and incrementImpressionCount feed its daily counts.
     */
    internal val placementManager: IPlacementManager
    /**
     * Receives every analytics event this class emits, from init start or failure to
     * opportunities, no-fill and config-invalid reports.
     */
    private val adsAnalytics: IAnalyticsReporter
    internal val bidFloorCalculator: IBidFloorCalculator
    internal val ecpmMultiplierCalculator: IEcpmMultiplierCalculator
    /**
     * Uses a SupervisorJob in the first constructor, so one failing child coroutine does not
     * cancel the others launched on it.
     */
    private val uiScope: CoroutineScope // Main thread handler for UI operations (initialization, mediation, updates)
    private val asyncScope: CoroutineScope // Background thread handler for non-UI async operations (i.e, config network fetch)
    /**
     * The process-wide lifecycle in the first constructor, so onStart and onStop mean the whole
     * app going to foreground or background, not one activity.
     */
    private val lifecycleOwner: LifecycleOwner
    /**
     * Mediation controller that serves ads; this class only starts it after a config resolves and
     * never while initialization is refused.
     */
    internal val mediation: IMediationController
    /**
     * Set in runInitialize after the player id validates. When null, full-screen shows skip the
     * delegate's evaluateDisplayAttempt check and present directly.
     */
    private var adsDelegate: IAdsDelegate? = null
    /**
     * Assigned in commonInit, which both constructors run last, so every public method sees it
     * set.
     */
    internal lateinit var configController: AdsConfigController
        private set
    /**
     * Written on the main scope by applyIdlePlacement and read from the idle controller's
     * hasAdActivity check; null means no idle placement is active.
     */
    @Volatile
    private var idlePlacementId: String? = null

    /**
     * Created on first use; in the first constructor that is when the mediation is built.
     * Background events reach analytics only once initialized, and each newly resumed activity
     * gets the idle input hook unless a full-screen ad is on screen.
     */
    private val currentActivityTracker: CurrentActivityTracker by lazy {
        CurrentActivityTracker(
            application = activity.application,
            onAppBackground = {
                if (isInitialized()) adsAnalytics.recordAppBackground()
            },
            onTargetActivityChanged = { resumed ->
                // Arm the idle countdown on the newly resumed activity, but not while a full-screen ad is showing.
                if (idleInterstitial.isEnabled && !mediation.isShowingFullScreenAd()) {
                    // Moves input tracking to the activity that just resumed, so idle time is
                    // measured where the user is.
                    idleInputHook.attach(resumed)
                }
            },
        )
    }

    /**
     * Forwards every input event and touch-down state to the idle controller; since that
     * controller is lazy, the first input creates it.
     */
    private val idleInputHook = IdleInputHook(
        onActivity = { idleInterstitial.onUserInput() },
        onTouchDown = { idleInterstitial.setTouching(it) },
    )

    /**
     * Tracks the containers placed for frame-based hosted banners; placement and removal both run
     * on the main thread.
     */
    private val hostedBannerSlots = HostedBannerSlots()

    /**
     * Starts as the no-op controller; only the first constructor swaps in the exporting one, so
     * the injected constructor keeps telemetry silent.
     */
    internal var telemetry: AdsTelemetryController = NoOpAdsTelemetryController

    /**
     * Guards sessionIdentity and stampCrashReportKeys so the identity and player id are stamped as
     * one pair whether runInitialize or updatePlayerId gets there first.
     */
    private val crashKeysLock = Any()

    /** Ad-quality monitoring; no-op unless one is wired. */
    private var adQuality: IAdQualityMonitor = NoOpAdQualityMonitor

    /**
     * True from the moment beginInitialize wins its compare-and-set until runInitialize's finally
     * block; initializeMediationSuspend suspends until it turns false.
     */
    internal val isInitializing = MutableStateFlow(false)

    /**
     * Serializes startMediationNow, which both the initialize path and initializeMediation can
     * reach at the same time.
     */
    private val mediationStartMutex = Mutex()

    /**
     * Written only by the first constructor and logged once at init success; keeps its default
     * label when the injected constructor is used.
     */
    private var analyticsStackName: String = "UNKNOWN"

    /**
     * Replacing the metadata re-wires the paying-user hook on the new object; the components got
     * the constructor-time metadata in commonInit and are not handed the new one here.
     */
    override var metadata: IWildAdsMetadata? = WildAdsMetadata()
        set(value) {
            field = value
            wireMetadataHook(value)
        }

    /**
     * Snapshot of the metadata taken in commonInit; applyIdlePlacement reads its paying-user flag
     * when deciding whether the idle placement applies.
     */
    @Volatile
    private lateinit var placementRuleMetadata: IWildAdsMetadata

    /**
     * Built on first use by the offline-bypass monitor; each failed read is reported to analytics
     * with the connector and failure reason.
     */
    private val connectorReader: AndroidConnectorReader by lazy {
        AndroidConnectorReader(
            activity,
            onReadFailed = { connector, failureReason ->
                adsAnalytics.offlineBypassReadFail(connector, failureReason)
            },
        )
    }

    /**
     * Built on first use; it shows over whatever activity is in the foreground at that moment and
     * reports each popup action to analytics.
     */
    private val blockingPopup: AndroidBlockingPopup by lazy {
        AndroidBlockingPopup(
            activity.application,
            { getForegroundActivity() },
            { action, detail -> adsAnalytics.offlineBypassPopup(action, detail) },
        )
    }

    /**
     * Lazily registered connectivity signal source, started and stopped only through the
     * offline-bypass monitor.
     */
    private val connectivitySignals: BroadcastConnectivitySignals by lazy {
        BroadcastConnectivitySignals(activity)
    }

    /**
     * Replaced by the injected constructor before idleInterstitial is first touched; because that
     * controller is lazy, it always captures the clock in place after construction.
     */
    private var idleClock: Clock = ElapsedRealtimeClock
    /**
     * Idle-interstitial controller. Its timers run on uiScope, it treats a showing full-screen ad,
     * a pending show or an idle placement still inside its interval as ad activity, and when idle
     * time elapses it shows the placement only if initialized.
     */
    private val idleInterstitial: IdleInterstitialController by lazy {
        IdleInterstitialController(
            clock = idleClock,
            // The returned function cancels the scheduled timer.
            scheduleTimer = { delayMs, action ->
                val job = uiScope.launch {
                    // The action runs on the main scope after the delay unless the returned cancel
                    // function cancels the job first.
                    delay(delayMs)
                    action()
                }
                val cancel: () -> Unit = { job.cancel() }
                cancel
            },
            hasAdActivity = { mediation.isShowingFullScreenAd() || hasPendingShow || isIdleInsideItsInterval() },
            isInterstitialReady = { mediation.isInterstitialAdReady(it) },
            onIdleElapsed = { placementId ->
                if (isInitialized()) showIdleInterstitial(placementId)
            },
        )
    }
    /**
     * Count of full-screen shows accepted but not yet released; see hasPendingShow.
     */
    private val pendingShows = AtomicInteger(0)

    /** Discovered via ServiceLoader on each call; null when no debug UI is bundled. */
    internal var debugUiLauncherProvider: () -> DebugUiLauncher? = {
        ServiceLoader.load(DebugUiLauncher::class.java, DebugUiLauncher::class.java.classLoader)
            .firstOrNull()
    }

    /**
     * Set only by startMediationNow after mediation.initialize returns; most public calls answer
     * false, zero or nothing while it is false.
     */
    @Volatile
    internal var initialized = false
        private set

    /**
     * Written by runInitialize and read by startMediationNow, which may run later through
     * initializeMediation, so success and failure reports measure from the original start.
     */
    @Volatile
    private var initializationStartTimestamp = 0L

    /** Why this session's initialization was blocked, when it was. */
    @Volatile
    private var initSkipReason: SdkInitFailureReason? = null

    /** The config currently applied; null until initialization resolves one. */
    @Volatile
    var adsConfig: WildAdsConfig? = null
        private set

    /** Set once [initialize] has been called and never cleared; gates [initializeMediation]. */
    @Volatile
    private var initializeCalled = false

    /**
     * Assigned in commonInit before the lifecycle observer is registered, so onStart can use it.
     */
    internal lateinit var offlineBypass: OfflineBypassMonitor

    /**
     * Test mode of this session: the caller's test mode ([initialize]) or the debug
     * panel's forced test mode.
     */
    @Volatile
    private var mediationTestMode = false

    /**
     * Prefers the tracker's foreground activity; otherwise the constructor's activity while it is
     * alive; null when neither is usable.
     */
    private fun getForegroundActivity(): Activity? = currentActivityTracker.foregroundActivity
        ?: activity.takeIf { !it.isFinishing && !it.isDestroyed }

    /** The activity the debug console should open on, for callers of [DebugUiLauncher.show]. */
    fun currentDebugActivity(): Activity? = getForegroundActivity()

    /**
     * Builds the production object graph. The platform wrapper comes first because most components
     * take it; the eCPM multiplier comes before the reporter that looks values up in it, and
     * telemetry comes after the reporter and is then linked back into it.
     */
    constructor(activity: Activity) {
        // The analytics stack label is derived from this same wrapper and only used in the
        // init-success log.
        val platformWrapper = PlatformWrapperBuilder.build(activity)
        analyticsStackName = PlatformWrapperBuilder.analyticsStackName(platformWrapper)
        this.activity = activity
        memoryMonitor = MemoryMonitor(activity)
        // Main-thread scope for UI work: idle timers, presenting ads, banners and lifecycle
        // registration.
        uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // Background scope for config fetching, telemetry export and the callback-style
        // initialize.
        asyncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        lifecycleOwner = ProcessLifecycleOwner.get()

        // Created before the reporter because the reporter takes it as its eCPM multiplier lookup.
        ecpmMultiplierCalculator = EcpmMultiplierCalculator()
        val interruptTracker = PersistentViewInterruptTracker(
            SharedPreferencesInterruptedViewStore(activity),
        )
        // Kept as the concrete reporter type so telemetry and the revenue sink can be attached
        // after they exist.
        val reporter = AnalyticsReporter(
            platformWrapper = platformWrapper,
            memoryMonitor = memoryMonitor,
            persistentViewInterruptTracker = interruptTracker,
            deviceFormFactor = DeviceFormFactor.label(activity),
            ecpmMultiplierCalculator = ecpmMultiplierCalculator,
        )
        adsAnalytics = reporter
        // The advertising-id lambdas read the device info each time they are called, so the
        // calculator always sees the latest read rather than a value fixed at construction.
        bidFloorCalculator = BidFloorCalculator(
            ecpmUserFloorStore = SharedPreferencesEcpmUserFloorStore(activity),
            lastSessionEcpmStore = SharedPreferencesLastSessionEcpmStore(activity),
            readAdvertisingId = { WildAdsDeviceInfo.getInstance(activity).hasAdvertisingIdFromLastRead() },
            analytics = adsAnalytics,
            lastFinishedAdvertisingIdRead = { WildAdsDeviceInfo.getInstance(activity).advertisingIdFromLastFinishedRead() },
            refreshAdvertisingId = { WildAdsDeviceInfo.getInstance(activity).refreshAdvertisingId() },
        )
        placementManager = PlacementManager(activity, memoryMonitor, platformWrapper)
        // Telemetry exports on the background scope and buffers through a spool under the app's
        // files directory.
        telemetry = OtlpAdsTelemetry(
            analytics = adsAnalytics,
            spool = TelemetrySpool(activity.filesDir),
            scope = asyncScope,
        )
        // Closes the loop between reporter and telemetry: telemetry was built with the reporter,
        // and the reporter now gets the telemetry.
        reporter.telemetry = telemetry
        // The ad-revenue sink is attached to the concrete reporter after construction, using the
        // application context.
        reporter.metaAdRevenue = FacebookAppEventsSink(activity.applicationContext)
        // One wrapper serves both as this class's ad-quality monitor and, below, as the
        // mediation's ad-quality event receiver.
        val adQualityWrapper = AdQualityWrapper(
            context = activity.applicationContext,
            platformWrapper = platformWrapper,
            analytics = adsAnalytics,
        )
        adQuality = adQualityWrapper

        // The configuration manager is wrapped before it reaches the config controller in
        // commonInit.
        val configurationManager = SdkSubsystems.wrap(
            ConfigurationManager(
                context = activity,
                platformWrapper = platformWrapper,
                telemetry = telemetry,
                memoryMonitor = memoryMonitor,
            ),
        )

        // The mediation asks placementManager.canShowBanner through this lambda, so banner
        // placement rules stay in one place.
        mediation =
            SdkSubsystems.wrap(
                MediationController(
                    platformWrapper = platformWrapper,
                    adsAnalytics = adsAnalytics,
                    activity = activity,
                    memoryMonitor = memoryMonitor,
                    bidFloorCalculator = bidFloorCalculator,
                    ecpmMultiplierCalculator = ecpmMultiplierCalculator,
                    bannerGate = { placementId ->
                        placementManager.canShowBanner(placementId)
                    },
                    telemetry = telemetry,
                    uiScope = uiScope,
                    asyncScope = asyncScope,
                    lifecycleOwner = lifecycleOwner,
                    currentActivityTracker = currentActivityTracker,
                    bannerBidFloorCalculator =
                        BannerBidFloorCalculator(SharedPreferencesLastSessionEcpmStore(activity)),
                    adQuality = adQualityWrapper,
                ),
            )

        // Runs last, since it uses placementManager, mediation, adsAnalytics and telemetry, which
        // must all be assigned by now.
        commonInit(configurationManager)
    }

    /**
     * Takes every collaborator from the caller; telemetry stays the no-op controller and defaults
     * cover the eCPM calculator, build-inclusion check, idle clock and ad-quality monitor.
     */
    internal constructor(
        activity: Activity,
        memoryMonitor: IMemoryMonitor,
        placementManager: IPlacementManager,
        configurationManager: IConfigurationManager,
        adsAnalytics: IAnalyticsReporter,
        bidFloorCalculator: IBidFloorCalculator,
        ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
        uiScope: CoroutineScope,
        asyncScope: CoroutineScope,
        lifecycleOwner: LifecycleOwner,
        mediation: IMediationController,
        isMediationIncludedInBuild: (MediationId) -> Boolean =
            MediationAvailability::isIncludedInBuild,
        idleClock: Clock = ElapsedRealtimeClock,
        adQuality: IAdQualityMonitor = NoOpAdQualityMonitor,
    ) {
        this.activity = activity
        this.memoryMonitor = memoryMonitor
        this.placementManager = placementManager
        this.adsAnalytics = adsAnalytics
        this.bidFloorCalculator = bidFloorCalculator
        this.ecpmMultiplierCalculator = ecpmMultiplierCalculator
        this.uiScope = uiScope
        this.asyncScope = asyncScope
        this.lifecycleOwner = lifecycleOwner
        this.mediation = mediation
        // Assigned before anything touches the lazy idle controller, so the injected clock is the
        // one it uses.
        this.idleClock = idleClock
        this.adQuality = adQuality

        commonInit(
            configurationManager = configurationManager,
            isMediationIncludedInBuild = isMediationIncludedInBuild,
        )
    }

    /**
     * Reads the volatile flag, so checks from background threads see the latest value.
     */
    private fun isInitialized() = initialized

    /** True when this session's initialization was refused (disabled config or low memory). */
    private val initBlocked: Boolean
        get() = initSkipReason != null

    /** Typed reason this session's initialization was blocked, or null when it was not. */
    private fun initSkippedError(): AdError? = initSkipReason?.let { reason ->
        AdError.InitializationSkipped(reason.value)
    }

    /**
     * Shared tail of both constructors: the injected components are already assigned, so this
     * wires the metadata-dependent components and kicks off the lifecycle/singleton setup.
     */
    private fun commonInit(
        configurationManager: IConfigurationManager,
        isMediationIncludedInBuild: (MediationId) -> Boolean =
            MediationAvailability::isIncludedInBuild,
    ) {
        // The reader, popup and signals are passed as lambdas and adapter objects, so the lazy
        // properties behind them are only created when the monitor first uses them. isPayingUser
        // reads the metadata property each time, so a replaced metadata is seen here.
        offlineBypass = OfflineBypassMonitor(
            readConnectors = { connectorReader.read() },
            isPayingUser = { metadata?.payingUser == true },
            runner = MainThreadDelayedRunner,
            signals = object : ConnectivitySignals {
                // Forwarding adapter; touching connectivitySignals here, not at construction,
                // keeps the broadcast source lazy.
                override fun start(onSignal: (String) -> Unit) = connectivitySignals.start(onSignal)
                override fun stop() = connectivitySignals.stop()
            },
            popup = object : BlockingPopup {
                // Same forwarding pattern for the blocking popup, which is created only when first
                // shown, hidden or paused.
                override fun show(config: OfflineBypassConfig) = blockingPopup.show(config)
                override fun hide() = blockingPopup.hide()
                override fun pause() = blockingPopup.pause()
            },
            onVerdictChanged = { status, cfg ->
                adsAnalytics.offlineBypass(status, cfg.internetOnly, cfg.showBlockingPopup)
            },
        )

        // Config controller runs fetches on the background scope and uses the build-inclusion
        // check for mediations.
        configController =
            AdsConfigController(
                configurationManager = configurationManager,
                analytics = adsAnalytics,
                scope = asyncScope,
                isMediationIncludedInBuild = isMediationIncludedInBuild,
            )
        // Test mode is re-applied before comparing, so a recovered config that differs only by
        // test-mode adjustment equals the live one and is skipped instead of being re-applied.
        configController.setOnConfigRecovered { config ->
            val applied = MediationTestMode.apply(config, mediationTestMode)
            // Skip a recovery that would change nothing.
            if (applied != adsConfig) applyConfigInPlace(applied)
        }
        // The same metadata object, still the one from the property's initializer, is handed to
        // each component below; a later assignment to metadata only re-wires the hook.
        val sdkMetadata = checkNotNull(this.metadata)

        adsAnalytics.setMetadata(sdkMetadata)
        placementManager.setMetadata(sdkMetadata)
        this.placementRuleMetadata = sdkMetadata
        configController.setMetadata(sdkMetadata)
        mediation.setMetadata(sdkMetadata)
        wireMetadataHook(sdkMetadata)
        // Date and consent helpers need the activity before any consent or date rule is read.
        DateChecker.initialize(activity)
        ConsentManager.initialize(activity)
        // Lifecycle observers must be added on the main thread, so registration is posted to the
        // main scope rather than run on the constructing thread.
        uiScope.launch {
            lifecycleOwner.lifecycle.addObserver(this@WildlifeAdsManager)
        }
    }

    /**
     * Telemetry, config refresh and bid-floor foreground handling run even before init; analytics,
     * placement rules, the background-return interstitial, config recovery and offline bypass wait
     * for initialized.
     */
    override fun onStart(owner: LifecycleOwner) {
        telemetry.onForeground()
        configController.maybeRefreshOnForeground()
        bidFloorCalculator.onAppForeground()
        if (!isInitialized()) return
        adsAnalytics.recordAppForeground(isFullScreenAdShowing = mediation.isShowingFullScreenAd())
        placementManager.onStart(owner)
        // Tried before config recovery, so the show uses the config already in place.
        tryShowInterstitialFromBackground()

        configController.maybeRecover()
        offlineBypass.onForeground()
    }

    /**
     * Idle time only counts while the process is resumed.
     */
    override fun onResume(owner: LifecycleOwner) {
        idleInterstitial.setInForeground(true)
    }

    /**
     * Pausing stops the idle countdown from firing while the app is not in front.
     */
    override fun onPause(owner: LifecycleOwner) {
        idleInterstitial.setInForeground(false)
    }

    /**
     * Telemetry always goes to background; cached analytics are flushed and placement rules told
     * only after init.
     */
    override fun onStop(owner: LifecycleOwner) {
        telemetry.onBackground()
        if (!isInitialized()) return
        adsAnalytics.flushCacheResults()
        placementManager.onStop(owner)
    }

    /**
     * Callback form of initialize. When the gate refuses (already initialized, refused for this
     * session, or another run active), completion runs at once on the caller's thread; otherwise
     * it runs on the background scope after runInitialize ends, whatever the result.
     */
    override fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        activity: Activity,
        delegate: IAdsDelegate?,
        startMediation: Boolean,
        firstSessionConfigTimeoutMs: Long,
        defaultConfig: WildAdsConfig?,
        testMode: Boolean,
        completion: () -> Unit,
    ) {
        if (!beginInitialize()) {
            completion()
            return
        }
        // overrideConfig is always null on this path, since the callback form does not accept one.
        asyncScope.launch {
            runInitialize(
                projectId = projectId,
                environment = environment,
                playerId = playerId,
                activity = activity,
                delegate = delegate,
                overrideConfig = null,
                defaultConfig = defaultConfig,
                startMediation = startMediation,
                firstSessionConfigTimeoutMs = firstSessionConfigTimeoutMs,
                testMode = testMode,
            )
            completion()
        }
    }

    /**
     * Fire-and-forget wrapper; completion runs on the background scope once
     * initializeMediationSuspend ends.
     */
    override fun initializeMediation(completion: () -> Unit) {
        asyncScope.launch {
            initializeMediationSuspend(completion)
        }
    }

    /**
     * Initialize the ads SDK.
     *
     * When [startMediation] is true (the default) this call returns once the config is resolved
     * and mediation is started. When it is false it returns right after the config resolves, and
     * [initializeMediation] starts mediation later.
     *
     * @param startMediation `false` returns once the config is resolved, with mediation not yet running; call [initializeMediation] to start ad serving.
     */
    suspend fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        activity: Activity,
        delegate: IAdsDelegate?,
        overrideConfig: WildAdsConfig? = null,
        defaultConfig: WildAdsConfig? = null,
        startMediation: Boolean = true,
        firstSessionConfigTimeoutMs: Long = 0L,
        testMode: Boolean = false,
    ) {
        // The gate is taken synchronously, before the first suspension, so a second call
        // cannot slip past it while this one is suspended.
        if (!beginInitialize()) return

        // Only the caller that won beginInitialize reaches here, so at most one run is active.
        runInitialize(
            projectId = projectId,
            environment = environment,
            playerId = playerId,
            activity = activity,
            delegate = delegate,
            overrideConfig = overrideConfig,
            defaultConfig = defaultConfig,
            startMediation = startMediation,
            firstSessionConfigTimeoutMs = firstSessionConfigTimeoutMs,
            testMode = testMode,
        )
    }

    /** Marks initialize as called and claims the right to run initialization, if nothing else holds it. */
    private fun beginInitialize(): Boolean {
        // Set even when the gate refuses, so initializeMediation after any initialize call waits
        // instead of being ignored.
        initializeCalled = true
        // The compare-and-set lets only one of two concurrent callers through: both read false,
        // one flips it to true and returns true, the other gets false.
        if (!isInitialized() && !initBlocked) {
            return isInitializing.compareAndSet(false, true)
        }
        return false
    }

    /**
     * The whole of initialization ([beginInitialize] only wins the right to run it); shared by the
     * suspending entry and the callback entry. [isInitializing] is cleared on every exit.
     */
    private suspend fun runInitialize(
        projectId: String,
        environment: String,
        playerId: String,
        activity: Activity,
        delegate: IAdsDelegate?,
        overrideConfig: WildAdsConfig?,
        defaultConfig: WildAdsConfig?,
        startMediation: Boolean,
        firstSessionConfigTimeoutMs: Long,
        testMode: Boolean,
    ) {
        // Decided before any config is resolved, since every resolved config is adjusted by it.
        mediationTestMode = testMode || (
            debugUiLauncherProvider() != null && DebugPreferences.isForcedTestMode(activity))
        // The finally block clears isInitializing on every exit, including early returns and
        // exceptions.
        try {
            // Session identity for telemetry and crash-report keys; it is set before the player id
            // is validated, so even a refused id gets telemetry.
            val identity = TelemetryIdentity(projectId, environment, "android", "1.24.2")
            telemetry.start(identity)
            // sessionIdentity is set before stamping because stampCrashReportKeys does nothing
            // without it; an updatePlayerId before this point therefore stamped nothing.
            synchronized(crashKeysLock) {
                sessionIdentity = identity
                stampCrashReportKeys(playerId)
            }
            adsAnalytics.initializationStart(startMediation = startMediation)
            val startTimestamp = System.currentTimeMillis()
            // Stored so startMediationNow, possibly running later, reports durations from this
            // same start.
            initializationStartTimestamp = startTimestamp

            try {
                // UUID.fromString throws on a malformed id. The return leaves initSkipReason
                // unset, so a later initialize call can try again.
                UUID.fromString(playerId)
            } catch (ex: Exception) {
                adsAnalytics.initializationFail(
                    initializationStartTimestamp = startTimestamp,
                    retryCount = 0,
                    error = AdError.FailedToInitializeSDK(ex.message ?: "invalid playerId"),
                    failureReason = SdkInitFailureReason.INVALID_PLAYER_ID,
                )
                telemetry.reportError(
                    TelemetryErrorCode.INVALID_PLAYER_ID_INIT,
                    "playerId must be a valid UUID",
                    ex,
                )
                return
            }
            // Delegate is stored only after the player id is accepted.
            this.adsDelegate = delegate

            // An override config's log level takes effect before resolution so the init logs below
            // use it.
            overrideConfig?.let {
                WildLogger.logLevel = it.logLevel
            }

            // Ad quality gets the project and environment before any config or mediation work.
            adQuality.setIdentity(projectId, environment)

            // The controller must know project, environment and player before resolveInitialConfig
            // fetches.
            configController.initialize(
                projectId = projectId,
                sdkEnvironment = environment,
                playerUserId = playerId,
            )
            // Suspends until a config is resolved or resolution fails; each failed fetch attempt
            // is reported with its running attempt count as it happens.
            val resolution =
                configController.resolveInitialConfig(
                    playerUserId = playerId,
                    overrideConfig = overrideConfig,
                    defaultConfig = defaultConfig,
                    configTimeoutMs = firstSessionConfigTimeoutMs,
                    onFailedAttempt = { error, configAttempts ->
                        adsAnalytics.initializationFail(
                            initializationStartTimestamp = startTimestamp,
                            retryCount = configAttempts,
                            error = AdError.FailedToInitializeSDK(
                                error.message ?: "empty error message"),
                            failureReason = SdkInitFailureReason.CONFIG_FETCH_ATTEMPT_FAILED,
                        )
                    },
                )
            // Re-stamps with the controller's player id, the same source updatePlayerId stamps
            // from.
            synchronized(crashKeysLock) {
                stampCrashReportKeys(configController.playerId)
            }
            when (resolution) {
                is AdsConfigController.InitResolution.Failed -> {
                    adsAnalytics.initializationFail(
                        initializationStartTimestamp = startTimestamp,
                        retryCount = resolution.attempts,
                        error = AdError.FailedToInitializeSDK(resolution.errorMessage),
                        failureReason = resolution.reason,
                    )
                    WildLogger.log(
                        "[Init] SDK initialization failed reason=${resolution.reason.value} " +
                            "detail=${resolution.errorMessage}",
                        LogLevel.ERROR,
                    )
                    return
                }

                is AdsConfigController.InitResolution.Resolved -> {
                    // Test mode is applied before the refusal check, so the stored config and the
                    // refusal decision see the same adjusted config.
                    val firstConfig =
                        MediationTestMode.apply(resolution.config, mediationTestMode)
                    // A refused session returns before adsConfig is set, so it stays null.
                    if (blockInitializationIfRefused(firstConfig, startTimestamp)) return
                    adsConfig = firstConfig
                    // Lightweight components get the config before the mediation starts, so
                    // placement rules, analytics and bid floors are ready when it begins serving.
                    applyConfigToLightweightComponents(firstConfig)

                    // With mediation deferred, adsConfig is set but initialized stays false until
                    // initializeMediation runs startMediationNow.
                    if (startMediation) {
                        startMediationNow()
                    } else {
                        WildLogger.log(
                            "[Init] config ready, mediation deferred",
                            LogLevel.INFO,
                        )
                    }
                }
            }
        } finally {
            // Wakes any initializeMediationSuspend waiting on this flag.
            isInitializing.value = false
        }
    }

    /**
     * Refuses this session's initialization when the served config is disabled or the device's
     * total memory is below the configured minimum; records why and reports it. Returns true so
     * the caller leaves the mediation unstarted.
     */
    private fun blockInitializationIfRefused(
        firstConfig: WildAdsConfig,
        initializationStartTimestamp: Long,
    ): Boolean {
        // A disabled config wins over the memory check, which only runs when the config is
        // enabled; enabled and enough memory returns false.
        val disabledByConfig = !firstConfig.enabled
        // Example: an enabled config whose memory minimum exceeds the device's rounded total gives
        // TOTAL_MEMORY_BELOW_MINIMUM.
        val totalMemoryFailure = !disabledByConfig && memoryMonitor.isTotalMemoryBelowInitMinimum(firstConfig.memoryConfig)
        if (!disabledByConfig && !totalMemoryFailure) return false

        val reason =
            when {
                disabledByConfig -> SdkInitFailureReason.DISABLED_BY_CONFIG
                else -> SdkInitFailureReason.TOTAL_MEMORY_BELOW_MINIMUM
            }

        // Makes initBlocked true for the rest of this instance, so beginInitialize refuses every
        // later call and each show answers with InitializationSkipped.
        initSkipReason = reason
        // Fetching stops, yet telemetry and analytics still take this config so the refusal is
        // reported under its settings.
        configController.stopFetching()
        telemetry.applyConfig(firstConfig.telemetryConfig)
        adsAnalytics.onConfigurationChanged(firstConfig)
        adsAnalytics.initializationFail(
            initializationStartTimestamp = initializationStartTimestamp,
            retryCount = 0,
            error = AdError.FailedToInitializeSDK("initialization refused by the served config"),
            failureReason = reason,
        )
        WildLogger.log(
            "[Init] SDK initialization refused for this session reason=${reason.value}" +
                if (totalMemoryFailure) {
                    " total_rounded_memory_mb=${memoryMonitor.getDeviceRoundedMemoryMB()}" +
                        " minimum_total_memory_mb=${firstConfig.memoryConfig.minimumTotalMemoryToInitSdk}"
                } else {
                    ""
                },
            LogLevel.WARNING,
        )
        // Hosted banners are refused with the same InitializationSkipped error the show paths use.
        initSkippedError()?.let(mediation::refuseHostedBanners)
        return true
    }

    /**
     * Starts the mediation once, under [mediationStartMutex]. Returns with [initialized] set or
     * the start refused.
     */
    private suspend fun startMediationNow() {
        // The mutex makes the config read, initialized check and mediation start one step, so two
        // concurrent starts cannot both run mediation.initialize.
        mediationStartMutex.withLock {
            val config = adsConfig
            // Nothing to start when no config was resolved.
            if (config == null) return
            // Another start already won.
            if (initialized) return

            // Ad quality is told before mediation starts so it can prepare for the first load.
            adQuality.onMediationStarting()
            try {
                // Registered before initialize so fills cached during startup already re-arm idle
                // input tracking on the main scope.
                mediation.setOnFullScreenAdCached { uiScope.launch { attachIdleInputToCurrentActivity() } }
                mediation.initialize(config, adsDelegate)
            } catch (ex: Exception) {
                adsAnalytics.initializationFail(
                    initializationStartTimestamp = initializationStartTimestamp,
                    retryCount = 0,
                    error = AdError.FailedToInitializeSDK(ex.message ?: "mediation init failed"),
                    failureReason = SdkInitFailureReason.MEDIATION_INIT_FAILED,
                )
                WildLogger.log(
                    "[Init] SDK initialization failed reason=mediation detail=${ex.message}",
                    LogLevel.ERROR,
                )
                return
            }
            // Set only after mediation.initialize returns without throwing.
            initialized = true
            WildLogger.logUnconditional("[Init] SDK initialized analytics_stack=$analyticsStackName")
            adsAnalytics.initializationSuccess(
                initializationStartTimestamp = initializationStartTimestamp,
            )
            // Debug panels are best-effort; a failure there must not break initialization.
            runCatching {
                LoadMonitorPanel.showIfEnabled(this)
                BannerMonitorPanel.showIfEnabled(this)
                AdBehaviorPanel.showIfEnabled(this)
                debugUiLauncherProvider()?.onSdkInitialized(this)
            }
        }
    }

    /**
     * Starts mediation after an [initialize] that deferred it. Waits for any running initialization
     * to finish first, and does nothing when initialization was refused or resolved no config.
     */
    internal suspend fun initializeMediationSuspend(completion: () -> Unit = {}) {
        // Without an initialize call there is nothing to wait for; completion still runs so
        // callers never hang.
        if (!initializeCalled) {
            WildLogger.log(
                "[Init] initializeMediation called before initialize; ignoring",
                LogLevel.WARNING,
            )
            completion()
            return
        }
        // Returns at once when no initialization is running, otherwise suspends until
        // runInitialize clears the flag.
        isInitializing.first { state -> !state }
        // Checked after waiting, since the run just finished may have refused the session.
        if (initBlocked) {
            WildLogger.log(
                "[Init] initializeMediation ignored; initialization is refused for this session",
                LogLevel.DEBUG,
            )
        } else if (adsConfig == null) {
            WildLogger.log(
                "[Init] initializeMediation with no config; initialize did not resolve one",
                LogLevel.WARNING,
            )
        } else {
            // Safe to repeat: startMediationNow returns early once initialized.
            startMediationNow()
        }
        completion()
    }

    override fun updatePlayerId(playerUserId: String?) {
        // A null id becomes the empty string, which fails the UUID parse, so null is reported and
        // ignored like any malformed id.
        val effectivePlayerId = playerUserId.orEmpty()
        try {
            UUID.fromString(effectivePlayerId)
        } catch (ex: Exception) {
            telemetry.reportError(
                TelemetryErrorCode.INVALID_PLAYER_ID_UPDATE,
                "playerId must be a valid UUID",
                ex,
            )
            return
        }

        // Under the lock so the stored player id and stamped crash keys cannot interleave with
        // runInitialize's stamping.
        synchronized(crashKeysLock) {
            configController.updatePlayerId(effectivePlayerId)
            stampCrashReportKeys(configController.playerId)
        }

        // Before init only the id is stored; a config refresh for the new player happens only once
        // initialized.
        if (!isInitialized()) return

        configController.refreshForPlayerChange()
    }

    /**
     * Guarded by crashKeysLock; null until runInitialize sets it.
     */
    private var sessionIdentity: TelemetryIdentity? = null

    /**
     * Does nothing until a session identity exists. The keys analytics reports as blocked are
     * passed on to telemetry's session keys.
     */
    private fun stampCrashReportKeys(playerId: String) {
        val identity = sessionIdentity ?: return
        val sessionKeys =
            adsAnalytics.setCrashReportKeys(
                projectId = identity.gameId,
                environment = identity.sdkEnvironment,
                playerId = playerId,
            )
        telemetry.setSessionKeys(sessionKeys)
    }

    /**
     * The controller reports whether the params actually changed; an unchanged set or a call
     * before init triggers no refresh.
     */
    override fun setConfigParams(params: Map<String, String>) {
        val changed = configController.setConfigParams(params)
        if (isInitialized() && changed) configController.refreshForParamsChange()
    }

    /**
     * Same rule as setConfigParams: refresh only after init and only when a key was actually
     * removed.
     */
    override fun removeConfigParams(keys: Set<String>) {
        val changed = configController.removeConfigParams(keys)
        if (isInitialized() && changed) configController.refreshForParamsChange()
    }

    override fun removeCustomEventParams(keys: Set<String>) = adsAnalytics.removeCustomEventParams(keys)

    override fun setUserConsent(hasConsent: Boolean) {
        // The returned flag tells whether the stored consent differed from the new value.
        val changed = ConsentManager.setUserConsent(hasConsent)

        // Analytics records every consent call, with the changed flag.
        adsAnalytics.userConsentUpdate(hasConsent = hasConsent, changed = changed)

        // Notify the mediation only when the state actually changed.
        if (changed) mediation.onConsentChanged()
    }

    override fun setChildDirected(isChildDirected: Boolean) {
        // Stored in the consent helper only; the mediation is not notified here.
        ConsentManager.setChildDirected(isChildDirected)
    }

    override fun setCreativeIds(ids: List<String>) {
        // Creative ids feed the eCPM multiplier calculator.
        ecpmMultiplierCalculator.setCreativeIds(ids)
    }

    override fun startCachingVideoAds() {
        mediation.startCachingVideoAds()
    }

    /**
     * False before init. A null placement id is checked as the empty string, and only a null
     * result from the rewarded placement rules means true.
     */
    override fun evaluateShowRewardedButtonOpportunity(placementId: String?): Boolean {
        if (!isInitialized()) return false

        return placementManager.canShowPlacement(placementId.orEmpty(), AdType.REWARDED) == null
    }

    /**
     * The returned id string can later be passed back as the opportunityId of a show, which then
     * skips reporting the opportunity a second time.
     */
    override fun createAdOpportunity(
        adType: AdType,
        placementId: String?,
        customParams: Map<String, String>?,
    ): String {
        // The id is the correlation handle for every analytic of this opportunity.
        val opportunityId = UUID.randomUUID()
        // customParams are set on the params before the opportunity is reported.
        val opportunityParams = opportunityParamsFor(opportunityId, adType, placementId, customParams)
        adsAnalytics.viewOpportunity(opportunityParams)
        return opportunityId.toString()
    }

    override fun logOpportunityFailed(
        opportunityId: String?,
        adType: AdType,
        placementId: String?,
        errorReason: String?,
    ) {
        // A missing or malformed opportunity id drops the event.
        val parsedResult = opportunityId?.let { runCatching { UUID.fromString(it) } }
        // A malformed id becomes a failed Result, so getOrNull yields null just as for a missing
        // id.
        val resolvedId = parsedResult?.getOrNull()
        if (resolvedId == null) {
            WildLogger.log("[Show] logOpportunityFailed dropped; no opportunity id", LogLevel.WARNING)
            return
        }

        // Custom params are not re-attached; the failure carries only placement, type and id.
        adsAnalytics.viewOpportunityFail(
            error = adErrorFor(errorReason),
            opportunityParams = opportunityParamsFor(resolvedId, adType, placementId, null),
        )
    }

    /**
     * Always reports the button opportunity under a fresh id, then exactly one outcome: fail with
     * the skip or not-ready error before init, fail with the placement error, or start when rules
     * allow.
     */
    override fun reportRewardedButtonAnalytics(placementId: String?) {
        val opportunityId = UUID.randomUUID()
        val resolvedPlacementId = placementId.orEmpty()

        adsAnalytics.rewardedButtonViewOpportunity(
            placement = resolvedPlacementId,
            opportunityId = opportunityId,
        )

        if (!isInitialized()) {
            // A refused session reports InitializationSkipped; otherwise not being initialized yet
            // means ConfigNotReady.
            val skippedError = initSkippedError() ?: AdError.ConfigNotReady()
            adsAnalytics.rewardedButtonViewFail(
                placement = resolvedPlacementId,
                opportunityId = opportunityId,
                error = skippedError,
            )
            return
        }

        val placementError =
            placementManager.canShowPlacement(
                placementId = resolvedPlacementId,
                adType = AdType.REWARDED,
            )
        if (placementError != null) {
            adsAnalytics.rewardedButtonViewFail(
                placement = resolvedPlacementId,
                opportunityId = opportunityId,
                error = placementError,
            )
        } else {
            adsAnalytics.rewardedButtonViewStart(
                placement = resolvedPlacementId,
                opportunityId = opportunityId,
            )
        }
    }

    /**
     * Builds the params for one opportunity; the mediation id is read at call time, so it reflects
     * the mediation in place when the opportunity is created.
     */
    private fun opportunityParamsFor(
        opportunityId: UUID,
        adType: AdType,
        placementId: String?,
        customParams: Map<String, String>?,
    ): AdOpportunityParams {
        val params =
            AdOpportunityParams(
                placementId = placementId.orEmpty(),
                placementAdType = adType,
                opportunityId = opportunityId,
                mediationId = mediation.mediationId,
            )
        customParams?.let { params.customParams = it }
        return params
    }

    /**
     * Every negative answer is reported as a no-fill, with NOT_INITIALIZED before init and
     * NO_CACHED_AD when nothing is cached.
     */
    override fun checkRewardedAdFill(placementId: String?): Boolean {
        val resolvedPlacementId = placementId.orEmpty()
        if (!isInitialized()) {
            reportNoFill(resolvedPlacementId, AdType.REWARDED, NoFillReason.NOT_INITIALIZED)
            return false
        }

        val isReady = mediation.isRewardedAdReady(resolvedPlacementId)
        if (!isReady) reportNoFill(resolvedPlacementId, AdType.REWARDED, NoFillReason.NO_CACHED_AD)
        return isReady
    }

    /**
     * False before init or with no config. Example: with minRevenue null the config's effective
     * minimum revenue is the floor passed to the mediation.
     */
    override fun hasHighValueAdCached(minRevenue: Double?): Boolean {
        if (!isInitialized()) return false

        val config = adsConfig ?: return false
        // Without an explicit minimum, the config's floor applies.
        val floor = minRevenue ?: config.highValueAdConfig.effectiveMinRevenueUsd
        return mediation.hasCachedAdWorth(floor)
    }

    /**
     * Same contract as checkRewardedAdFill, for interstitials.
     */
    override fun checkInterstitialAdFill(placementId: String?): Boolean {
        val resolvedPlacementId = placementId.orEmpty()
        if (!isInitialized()) {
            reportNoFill(resolvedPlacementId, AdType.INTERSTITIAL, NoFillReason.NOT_INITIALIZED)
            return false
        }

        val isReady = mediation.isInterstitialAdReady(resolvedPlacementId)
        if (!isReady) reportNoFill(resolvedPlacementId, AdType.INTERSTITIAL, NoFillReason.NO_CACHED_AD)
        return isReady
    }

    /**
     * Listener and status come straight from the offline-bypass monitor built in commonInit.
     */
    override fun setOfflineBypassListener(listener: IOfflineBypassListener?) = offlineBypass.setListener(listener)

    override fun getOfflineBypassStatus(): OfflineBypassStatus = offlineBypass.currentStatus()

    /**
     * False before init, even if the mediation would report otherwise.
     */
    override fun isShowingFullScreenAd(): Boolean {
        if (!isInitialized()) return false

        return mediation.isShowingFullScreenAd()
    }

    /** Reports a no-fill attributed to the serving mediation. */
    private fun reportNoFill(
        placementId: String,
        adType: AdType,
        reason: NoFillReason,
    ) { adsAnalytics.noFill(mediation = mediation.mediationId, adType = adType, placementId = placementId, reason = reason) }

    /**
     * Maps the host-supplied opaque [errorReason] to an [AdError]. A missing or blank reason
     * defaults to "unknown".
     */
    private fun adErrorFor(errorReason: String?): AdError {
        // Example: null, "" or "   " all become "unknown"; "timeout" stays as given.
        val reason = errorReason?.takeIf { it.isNotBlank() } ?: "unknown"
        return AdError.OpportunityFailed(reason)
    }

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type API (checkRewardedAdFill) instead.",
    )
    /**
     * Passes straight to the mediation, with no init check.
     */
    override fun isRewardedAdUnitLoaded(adUnitId: String): Boolean = mediation.isRewardedAdUnitLoaded(adUnitId)

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type API (checkRewardedAdFill) instead.",
    )
    override fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean = mediation.isInterstitialAdUnitLoaded(adUnitId)

    override fun trackAppEvent(
        eventName: String,
        params: Map<String, String>,
    ) {
        // Forwarded to the mediation without an init check.
        mediation.trackAppEvent(eventName, params)
    }

    override fun logCustomImpression(impression: CustomAdImpression) {
        // Custom impressions go to analytics only.
        adsAnalytics.customImpression(impression)
    }

    /**
     * Wraps onAdClosed so the caller's callback runs first, then the impression is counted and the
     * placement closed. Inside the lambda the two-argument call resolves to the member adClosed,
     * not to the value being declared.
     */
    @Suppress("LongParameterList")
    override fun showRewardedAd(
        placementId: String,
        opportunityId: UUID?,
        onAdRewarded: ((data: AdOpportunityData) -> Unit)?,
        onAdClosed: ((data: AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((data: AdOpportunityData, error: AdError?) -> Unit)?,
        customParams: Map<String, String>,
        maxWaitMs: Long,
        onAdCompleted: ((data: AdOpportunityData, error: AdError?) -> Unit)?,
    ) {
        // Placement closed is counted and stamped here
        val adClosed: (AdOpportunityData) -> Unit = { adOpportunityData ->
            onAdClosed?.invoke(adOpportunityData)
            adClosed(adOpportunityData, placementId)
        }

        // Rewarded shows pass onAdRewarded through; the interstitial entry passes null.
        showFullScreenAd(
            placementId = placementId,
            placementAdType = AdType.REWARDED,
            opportunityId = opportunityId,
            onAdRewarded = onAdRewarded,
            onAdClosed = adClosed,
            onAdDisplayed = onAdDisplayed,
            onAdCompleted = onAdCompleted,
            customParams = customParams,
            maxWaitMs = maxWaitMs,
        )
    }

    /**
     * Same wrapping as showRewardedAd: caller's close callback, then impression count and
     * placement close.
     */
    @Suppress("LongParameterList")
    override fun showInterstitialAd(
        placementId: String,
        opportunityId: UUID?,
        onAdClosed: ((data: AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((data: AdOpportunityData, error: AdError?) -> Unit)?,
        customParams: Map<String, String>,
        maxWaitMs: Long,
        onAdCompleted: ((data: AdOpportunityData, error: AdError?) -> Unit)?,
    ) {
        // Placement closed is counted and stamped here
        val adClosed: (AdOpportunityData) -> Unit = { adOpportunityData ->
            onAdClosed?.invoke(adOpportunityData)
            adClosed(adOpportunityData, placementId)
        }

        showFullScreenAd(
            placementId = placementId,
            placementAdType = AdType.INTERSTITIAL,
            opportunityId = opportunityId,
            onAdRewarded = null,
            onAdClosed = adClosed,
            onAdDisplayed = onAdDisplayed,
            onAdCompleted = onAdCompleted,
            customParams = customParams,
            maxWaitMs = maxWaitMs,
        )
    }

    /**
     * The event-param setters and clearers below all forward to analytics unchanged.
     */
    override fun setCustomEventParams(params: Map<String, String>) {
        adsAnalytics.setCustomEventParams(params)
    }

    override fun clearCustomEventParams() {
        adsAnalytics.clearCustomEventParams()
    }

    override fun setExcludedEventParams(keys: Set<String>) {
        adsAnalytics.setExcludedEventParams(keys)
    }

    override fun clearExcludedEventParams() {
        adsAnalytics.clearExcludedEventParams()
    }

    /**
     * Whether a full-screen show is accepted but not yet released. A counter rather than a flag,
     * so overlapping shows each release their own slot.
     */
    internal val hasPendingShow: Boolean
        get() = pendingShows.get() > 0

    /** Whether the idle placement's interval rule blocks its show. */
    private fun isIdleInsideItsInterval(): Boolean {
        // No idle placement means its interval never counts as ad activity.
        val placementId = idlePlacementId ?: return false

        // Only an interval-rule refusal counts; any other refusal or an allowed show returns
        // false.
        return placementManager.canShowPlacement(placementId, AdType.INTERSTITIAL) is
            AdError.BreaksIntervalRule
    }

    /** Shared show path for interstitial and rewarded ads. */
    @Suppress("LongParameterList")
    private fun showFullScreenAd(
        placementId: String,
        placementAdType: AdType,
        opportunityId: UUID?,
        onAdRewarded: ((data: AdOpportunityData) -> Unit)?,
        onAdClosed: ((data: AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((data: AdOpportunityData, error: AdError?) -> Unit)?,
        onAdCompleted: ((data: AdOpportunityData, error: AdError?) -> Unit)?,
        customParams: Map<String, String> = emptyMap(),
        maxWaitMs: Long = 0L,
    ) {
        // A caller-supplied id marks an opportunity created through createAdOpportunity and
        // already reported.
        val frameworkOpportunity = opportunityId != null
        val finalOpportunityId = opportunityId ?: UUID.randomUUID()
        val opportunityParams = opportunityParamsFor(
            opportunityId = finalOpportunityId,
            adType = placementAdType,
            placementId = placementId,
            customParams = customParams,
        )

        // Example: -5 becomes 0, 90000 becomes 60000 and the clamp is logged, 5000 stays 5000.
        opportunityParams.showMaxWaitMs = maxWaitMs.coerceIn(0L, MAX_SHOW_MAX_WAIT_MS)
        if (maxWaitMs > MAX_SHOW_MAX_WAIT_MS) {
            WildLogger.log(
                "[Show] max_wait_ms clamped requested=$maxWaitMs max=$MAX_SHOW_MAX_WAIT_MS",
                LogLevel.WARNING,
            )
        }
        val showMaxWaitMs = opportunityParams.showMaxWaitMs

        // A caller-supplied opportunity was already reported when it was created.
        if (!frameworkOpportunity) adsAnalytics.viewOpportunity(opportunityParams)

        // Incremented before any path runs, so the idle controller sees a pending show at once;
        // every path must release it exactly once.
        pendingShows.incrementAndGet()

        // compareAndSet so a show releases its pending slot only once.
        val released = AtomicBoolean(false)
        // Only the first call per show decrements. Example: two overlapping shows raise the count
        // to 2; the first release leaves 1 and attaches nothing, the second reaches 0 and re-arms
        // idle input on the main scope.
        val release = {
            if (released.compareAndSet(false, true) && pendingShows.decrementAndGet() == 0) {
                uiScope.launch { attachIdleInputToCurrentActivity() }
            }
        }

        // Whether this show reported a successful display that has not ended yet.
        val displayed = AtomicBoolean(false)
        // Whether this show started an offline-bypass full-screen slot that has not ended yet.
        val bypassActive = AtomicBoolean(false)

        // One completion notification, however the show ended.
        val notifyAdDisplayed: (AdError?, AdOpportunityParams) -> Unit = { localError, params ->
            release()
            if (localError == null) displayed.set(true)
            if (localError != null && displayed.compareAndSet(true, false)) {
                // An error after a reported display means the ad has ended, so idle input tracking
                // is re-armed.
                uiScope.launch { attachIdleInputToCurrentActivity() }
            }

            when (localError) {
                is AdError.AdWithheld -> {
                    // A withheld ad is treated as closed by the placement rules.
                    placementManager.adClosed(params.placementId, params.placementAdType)
                }

                // Success reports nothing here; only the callbacks below run.
                null -> Unit

                else -> {
                    // Every error other than a withheld ad is reported as a failed opportunity; a
                    // withheld ad is not reported here but closes the placement.
                    adsAnalytics.viewOpportunityFail(localError, params)
                }
            }

            if (localError != null) {
                // getAndSet ends the offline-bypass slot at most once, whether the error or the
                // close callback comes first.
                if (bypassActive.getAndSet(false)) offlineBypass.onFullScreenAdEnded()
                // The delegate hears only failures; the caller's onAdCompleted also gets the
                // error, while success completes later in the close callback.
                adsDelegate?.adDisplayFailed(localError, params.adOpportunityData)
            }

            onAdDisplayed?.invoke(params.adOpportunityData, localError)
            if (localError != null) onAdCompleted?.invoke(params.adOpportunityData, localError)
        }
        // Shared by both already-showing checks so the refusal is logged and reported the same
        // way.
        val alreadyShowingError = {
            WildLogger.log(
                "[Show] refused placement=$placementId ad_type=$placementAdType reason=already_showing_ad",
                LogLevel.WARNING,
            )
            notifyAdDisplayed(AdError.AlreadyShowingAd(), opportunityParams)
        }
        // Re-checks the showing state, since the wait paths reach it after suspensions.
        val presentAd = {
            if (mediation.isShowingFullScreenAd()) {
                // Re-checked here because the delegate and wait paths reach this after suspending,
                // and another ad may have started meanwhile.
                alreadyShowingError()
            } else {
                // Marked active before the monitor starts the slot, so a failure reported through
                // notifyAdDisplayed can end it.
                bypassActive.set(true)
                offlineBypass.onFullScreenAdStarted()
                // The close wrapper ends the bypass slot, clears the displayed mark and re-arms
                // idle input before the caller's close callback and a null-error completion.
                mediation.showFullScreenAd(
                    adOpportunity = opportunityParams,
                    onAdRewarded = onAdRewarded,
                    onAdClosed = { adOpportunityData ->
                        if (bypassActive.getAndSet(false)) offlineBypass.onFullScreenAdEnded()
                        displayed.set(false)
                        uiScope.launch { attachIdleInputToCurrentActivity() }
                        onAdClosed?.invoke(adOpportunityData)
                        onAdCompleted?.invoke(adOpportunityData, null)
                    },
                    onAdDisplayed = notifyAdDisplayed,
                )
                // Released once the show is handed to the mediation; the finally blocks in the
                // launch paths calling release again are no-ops.
                release()
            }
        }
        // Evaluates the show: already showing, then refused initialization or placement rules,
        // then the delegate when there is one.
        val checkPermissionsAndShowAd = {
            if (mediation.isShowingFullScreenAd()) {
                // Checked first so a second show while one is on screen gets AlreadyShowingAd
                // before any rule is evaluated.
                alreadyShowingError()
            } else {
                // A refused initialization answers every show with its own error.
                val placementError =
                    initSkippedError()
                        ?: placementManager.canShowPlacement(
                            placementId = placementId,
                            adType = placementAdType,
                        )
                // Read once so the branch and the launched coroutine use the same delegate.
                val delegate = adsDelegate

                when {
                    placementError != null -> {
                        // A not-ready config also records a view attempt and a view failure, on
                        // top of the opportunity failure notifyAdDisplayed reports.
                        if (placementError is AdError.ConfigNotReady) {
                            adsAnalytics.viewAttempt(opportunityParams.getAdsViewParams())
                            adsAnalytics.viewFail(placementError, opportunityParams)
                        }
                        notifyAdDisplayed(placementError, opportunityParams)
                    }

                    // Without a delegate the ad is presented on the main scope with no extra
                    // check.
                    delegate == null -> {
                        uiScope.launch {
                            try {
                                presentAd()
                            } finally {
                                // Releases the pending slot even if presentAd throws or the
                                // coroutine is cancelled.
                                release()
                            }
                        }
                    }

                    else -> {
                        // The delegate's evaluateDisplayAttempt runs on the main scope; a non-null
                        // refusal is reported as the outcome in place of showing.
                        uiScope.launch {
                            try {
                                val refusal = delegate.evaluateDisplayAttempt(placementAdType, placementId)?.let { AdError.EvaluateDisplayFailed(it.reason) }
                                if (refusal != null) {
                                    notifyAdDisplayed(refusal, opportunityParams)
                                } else {
                                    presentAd()
                                }
                            } finally {
                                release()
                            }
                        }
                    }
                }
            }
        }
        // Wait for a fill only when a wait was asked for, initialization is not refused and the
        // placement is not ready yet; otherwise evaluate the show right away.
        if (showMaxWaitMs > 0L && !initBlocked && !isPlacementReady(placementId, placementAdType)) {
            // Polls for a fill every 100 ms until ready or the wait ends, then evaluates the show
            // either way. Example: with 250 ms the loop checks at about 0, 100 and 200 ms and then
            // gives up, leaving checkPermissionsAndShowAd to report the outcome.
            uiScope.launch {
                try {
                    withTimeoutOrNull(showMaxWaitMs) {
                        while (!isPlacementReady(placementId, placementAdType)) delay(100L)
                    }
                    checkPermissionsAndShowAd()
                } catch (ex: CancellationException) {
                    // Cancellation during the wait releases the pending slot before rethrowing so
                    // cancellation still propagates.
                    release()
                    throw ex
                }
            }
        } else {
            // Runs on the caller's thread; only presenting and delegate checks move to the main
            // scope.
            checkPermissionsAndShowAd()
        }
    }

    /** Whether an interstitial or rewarded ad is currently ready for [placementId] per [adType]. */
    private fun isPlacementReady(placementId: String, adType: AdType): Boolean =
        when (adType) {
            // Readiness comes from the mediation's cache for that placement.
            AdType.INTERSTITIAL -> mediation.isInterstitialAdReady(placementId)

            AdType.REWARDED -> mediation.isRewardedAdReady(placementId)

            else -> false
        }

    /**
     * A single auto position is expanded to the same position for every case through
     * BannerPositions.all.
     */
    override fun showBanner(position: BannerAutoPosition, onError: ((AdError) -> Unit)?) = showBanner(BannerPositions.all(position), onError)

    override fun showBanner(positions: BannerPositions, onError: ((AdError) -> Unit)?) {
        // If the placement rules won't let a global banner show, the mediation is never reached.
        val placementError =
            initSkippedError()
                ?: placementManager.canShowBanner("global-banner")
        // Placement rules are checked under the fixed "global-banner" id; only when they pass is
        // the mediation asked, and a non-null result from it is also an error.
        val error = placementError ?: mediation.showBanner(positions)
        if (error != null) {
            WildLogger.log("[Banner] banner not shown reason=${error.message}", LogLevel.DEBUG)
            adsAnalytics.bannerViewOpportunityFail(BannerViewOpportunity("global-banner"), error)
            onError?.invoke(error)
        }
    }

    override fun hideBanner() = mediation.hideBanner()

    override fun destroyBanner() = mediation.destroyBanner()

    /**
     * A not-ready config does not block here: the request still goes to the mediation, while every
     * other pre-show error is reported and returned through onError.
     */
    override fun showBanner(placementId: String, container: ViewGroup, onError: ((AdError) -> Unit)?) {
        // Same pre-show gate as the global entry, scoped to the hosted placement id. A config that is
        // not ready yet still goes to the mediation; mediation-raised errors flow through onError.
        val placementError = initSkippedError() ?: placementManager.canShowBanner(placementId)
        if (placementError != null && placementError !is AdError.ConfigNotReady) {
            WildLogger.log(
                "[Banner] hosted banner not shown placement=$placementId reason=${placementError.message}",
                LogLevel.DEBUG,
            )
            adsAnalytics.bannerViewOpportunityFail(BannerViewOpportunity(placementId), placementError)
            onError?.invoke(placementError)
            return
        }
        // A non-null error returned synchronously by the mediation is passed to onError as well.
        mediation.showHostedBanner(placementId, container, onError)?.let { onError?.invoke(it) }
    }

    /**
     * Main.immediate runs the block inline when already on the main thread instead of posting it.
     */
    override fun showBanner(placementId: String, frame: HostedBannerFrame, onError: ((AdError) -> Unit)?) {
        // Slot placement and the banner call run on the main thread.
        uiScope.launch(Dispatchers.Main.immediate) {
            // A slot is placed only when an activity is on screen; null here means there was
            // nowhere to host it.
            val host = getForegroundActivity()
                ?.let { hostedBannerSlots.place(it, placementId, frame) }
            if (host == null) {
                // No activity on screen to host the banner in.
                val error = AdError.OpportunityFailed("no activity on screen to host the banner in")
                WildLogger.log(
                    "[Banner] hosted banner not shown placement=$placementId reason=${error.message}",
                    LogLevel.WARNING,
                )
                adsAnalytics.bannerViewOpportunityFail(BannerViewOpportunity(placementId), error)
                onError?.invoke(error)
                return@launch
            }
            // Reuses the container overload; on any error the placed slot is removed on the main
            // thread before the caller's onError runs.
            showBanner(placementId, host) { error ->
                uiScope.launch(Dispatchers.Main.immediate) { hostedBannerSlots.remove(placementId) }
                onError?.invoke(error)
            }
        }
    }

    override fun hideBanner(placementId: String) {
        // Hiding keeps the slot; only destroyBanner removes it.
        uiScope.launch(Dispatchers.Main.immediate) { mediation.hideHostedBanner(placementId) }
    }

    override fun destroyBanner(placementId: String) {
        // The mediation's banner is destroyed before its slot is removed, both on the main thread.
        uiScope.launch(Dispatchers.Main.immediate) {
            mediation.destroyHostedBanner(placementId)
            hostedBannerSlots.remove(placementId)
        }
    }

    /**
     * The global banner's size; the overload below gives a hosted placement's size.
     */
    override fun getDisplayedBannerSize(): BannerAdSize? = mediation.displayedBannerSize

    override fun getDisplayedBannerSize(placementId: String): BannerAdSize? =
        mediation.getDisplayedHostedBannerSize(placementId)

    /**
     * Routes paying-user changes into the banner and idle-placement re-evaluation; only the
     * concrete [WildAdsMetadata] can be hooked.
     */
    private fun wireMetadataHook(target: IWildAdsMetadata?) {
        // Only the concrete metadata class exposes the paying-user hook; other implementations get
        // no re-evaluation.
        val wildAdsMetadata = target as? WildAdsMetadata

        // A paying-user change re-evaluates the banner and recomputes the idle placement from the
        // current config; applyIdlePlacement reads the flag from placementRuleMetadata.
        wildAdsMetadata?.setOnPayingUserChanged {
            reevaluateBannerForPayingUser()
            adsConfig?.let { applyIdlePlacement(it) }
        }
    }

    /** Lets the mediation re-evaluate the banner after a paying-user change. */
    fun reevaluateBannerForPayingUser() {
        // Ignored before init, since the mediation is not running yet.
        if (!isInitialized()) return

        mediation.reevaluateBanner()
    }

    /**
     * A placement with no state is reported as not limited.
     */
    override fun isMaxImpressionsPerDayEnabled(placementId: String?, adType: AdType): Boolean {
        val placementState = getPlacementState(placementId.orEmpty(), adType)
        return placementState?.maxImpressionsPerDayEnabled ?: false
    }

    /**
     * A missing placement state gives 0.
     */
    override fun getMaxViews(placementId: String?, adType: AdType): Int {
        val placementState = getPlacementState(placementId.orEmpty(), adType)
        return placementState?.maxImpressionsPerDay ?: 0
    }

    /**
     * Example: max 5 with 3 shown today gives 2; a missing state gives 0.
     */
    override fun getRemainingViews(placementId: String?, adType: AdType): Int {
        val placementState = getPlacementState(placementId.orEmpty(), adType)
        return placementState?.let { it.maxImpressionsPerDay - it.dailyImpressionCount } ?: 0
    }

    /**
     * The placement id is not passed on; the reset time is the placement manager's single daily
     * reset.
     */
    override fun getSecondsToResetImpressionCount(placementId: String?): Int = placementManager.secondsToResetDailyImpressionCount()

    /**
     * Null when the placement manager has no state for the placement and type.
     */
    internal fun getPlacementState(
        placementId: String,
        adType: AdType,
    ): PlacementState? = placementManager.getPlacementState(placementId = placementId, adType = adType)

    /** Replaces the live config in place, without a fetch. */
    fun updateConfig(newConfig: WildAdsConfig) {
        // Goes through applyConfigInPlace, so the mediation-change rule and test mode still apply.
        applyConfigInPlace(newConfig)
    }

    override fun showDebugView() {
        // The launcher is looked up on each call through the provider.
        val launcher = debugUiLauncherProvider()
        val host = getForegroundActivity()
        when {
            // Both a bundled debug UI and a live activity are needed to open the console.
            launcher != null && host != null -> launcher.show(host, this)

            launcher != null ->
                // Provider present, but nothing on screen to launch on.
                WildLogger.log("[Debug] no activity on screen to open the debug console on", LogLevel.WARNING)

            else ->
                WildLogger.log(
                    "[Debug] debug UI not present in this build, add the debug artifact to debug builds",
                    LogLevel.INFO,
                )
        }
    }

    /**
     * Counts one impression for the placement, then closes it with the ad type carried in the
     * opportunity data.
     */
    internal fun adClosed(data: AdOpportunityData, placementId: String) {
        placementManager.incrementImpressionCount(placementId)
        placementManager.adClosed(placementId, data.placementAdType)
    }

    /** Applies a config to every component except the mediation. */
    private fun applyConfigToLightweightComponents(newConfig: WildAdsConfig) {
        // Log level first so the rest of the apply logs at the new level.
        WildLogger.logLevel = newConfig.logLevel
        // Idle settings are recomputed before the other components take the config.
        applyIdleConfig(newConfig)
        telemetry.applyConfig(newConfig.telemetryConfig)
        configController.applyRefreshConfig(newConfig.configRefreshConfig)
        memoryMonitor.onConfigurationChanged(newConfig)
        placementManager.onConfigurationChanged(newConfig)
        adsAnalytics.onConfigurationChanged(newConfig)
        bidFloorCalculator.onConfigurationChanged(newConfig)
        ecpmMultiplierCalculator.onConfigurationChanged(newConfig)
        adQuality.onConfigurationChanged(newConfig)
        // Blank popup words are reported on every apply, not only the first.
        reportBlankPopupWords(newConfig)
        // The offline-bypass monitor takes the config on the main scope.
        uiScope.launch { offlineBypass.onConfigurationChanged(newConfig) }
    }

    /** One `configInvalid` per blank popup word in the served config. */
    private fun reportBlankPopupWords(newConfig: WildAdsConfig) {
        // Example: two blank entries produce two configInvalid events, named
        // "offlineBypassConfig." plus each key.
        for ((key, value) in newConfig.offlineBypassConfig.blankPopupWords) {
            adsAnalytics.configInvalid(
                mediation = newConfig.mediation.toString(),
                field = "offlineBypassConfig.$key",
                value = value,
                reason = "blank_popup_word_default_shown",
            )
        }
    }

    /** Full apply: the lightweight components, then the mediation. */
    private fun applyConfigToComponents(newConfig: WildAdsConfig) {
        // The mediation takes the config after the lightweight components, on the main scope.
        applyConfigToLightweightComponents(newConfig)
        uiScope.launch { mediation.onConfigurationChanged(newConfig) }
    }

    /**
     * A runtime config update whose mediation or mediation key doesn't match the running one is
     * ignored and reported: a mediation/key change after init is not supported.
     */
    private fun applyConfigInPlace(newConfig: WildAdsConfig) {
        // Before init adsConfig is null, so any config is accepted. Example: current MAX with key
        // A and new MAX with key B is refused and reported under the name "mediation_key".
        val current = adsConfig
        if (current != null && !isMediationApplicable(current, newConfig)) {
            val fromMediation = current.mediation
            val toMediation = newConfig.mediation
            WildLogger.log(
                "[Config] ignoring a runtime mediation/key change; it is not supported " +
                    "from=$fromMediation to=$toMediation",
                LogLevel.ERROR,
            )
            adsAnalytics.configInvalid(
                mediation = current.mediation.toString(),
                field = if (current.mediation != newConfig.mediation) "mediation" else "mediation_key",
                value = newConfig.mediation.toString(),
                reason = "runtime mediation/key change is not supported; kept the running mediation",
            )
            return
        }
        // Test mode is applied to the accepted config so the stored one matches the init-time
        // adjustment.
        val updatedConfig = MediationTestMode.apply(newConfig, mediationTestMode)
        adsConfig = updatedConfig
        applyConfigToComponents(updatedConfig)
    }

    /**
     * Same mediation and same key; both must match for a runtime update to apply.
     */
    private fun isMediationApplicable(
        current: WildAdsConfig,
        next: WildAdsConfig,
    ): Boolean = current.mediation == next.mediation &&
        mediationKey(current) == mediationKey(next)

    /**
     * The key that identifies the running mediation account; any other mediation value gives null,
     * so two such configs match on key.
     */
    private fun mediationKey(config: WildAdsConfig): String? =
        when (config.mediation) {
            MediationId.MAX -> config.maxConfig?.sdkKey

            MediationId.LEVEL_PLAY -> config.levelPlayConfig?.appKey

            else -> {
                null
            }
        }

    private fun applyIdleConfig(config: WildAdsConfig) {
        // The idle placements drawn from the config; the first is the one used.
        val triggers = config.idleInterstitialPlacements()
        // Idle placements whose idle time is outside 1..86400 seconds are reported.
        val invalidDurations =
            config.interstitialPlacementConfigs.filterValues {
                // A missing idleSeconds counts as 1 and passes; example: 0 or 90000 are logged, 60
                // is not.
                it.triggerWhenIdle == true && (it.idleSeconds ?: 1) !in 1..86_400
            }
        invalidDurations.forEach { (placementId, placement) ->
            WildLogger.log(
                "[Config] idle placement ignored placement=$placementId idle_seconds=${placement.idleSeconds}",
                LogLevel.WARNING,
            )
        }
        // Several idle placements only log a warning; the first one listed wins.
        if (triggers.size > 1) {
            WildLogger.log(
                "[Config] several idle placements " +
                    "placements=${triggers.joinToString(",") { it.placementId }} " +
                    "using=${triggers.first().placementId}",
                LogLevel.WARNING,
            )
        }
        applyIdlePlacement(config)
    }

    // Paying users only get the idle placement when it is enabled for paying users.
    private fun applyIdlePlacement(config: WildAdsConfig) {
        // Paying users only keep the idle placement when that interstitial placement is enabled
        // for paying users; otherwise the placement is null and idle mode turns off.
        val selected = config.idleInterstitialPlacements().firstOrNull()
        val placement =
            selected?.takeIf {
                !placementRuleMetadata.payingUser ||
                        config.getFullscreenSpecificConfig(it.placementId, AdType.INTERSTITIAL).enabledForPayingUser
            }
        // Applied on the main scope because the idle controller and input hook are driven from
        // there.
        uiScope.launch {
            idlePlacementId = placement?.placementId
            idleInterstitial.configure(placement)
            // Input tracking follows the controller: armed when a placement is active, detached
            // everywhere when not.
            if (idleInterstitial.isEnabled) {
                attachIdleInputToCurrentActivity()
            } else {
                idleInputHook.detachAll()
            }
        }
    }

    /** Arms input tracking on the current activity if idle mode is enabled and no full-screen ad is showing. */
    private fun attachIdleInputToCurrentActivity() {
        // Skipped while a full-screen ad is on screen; the ad's close or failure path calls this
        // again. Prefers the tracker's current activity, then the foreground activity.
        if (!idleInterstitial.isEnabled || mediation.isShowingFullScreenAd()) return
        (currentActivityTracker.currentActivity ?: getForegroundActivity())?.let(idleInputHook::attach)
    }

    /**
     * Runs the normal interstitial path without a caller opportunity; only rule refusals listed in
     * refusesTheIdle are passed to the idle controller.
     */
    private fun showIdleInterstitial(placementId: String) {
        showInterstitialAd(
            placementId = placementId,
            opportunityId = null,
            onAdClosed = null,
            onAdDisplayed = { _, error ->
                if (error != null) WildLogger.log("[Show] failed to show the automatic idle ad placement=$placementId reason=${error.code}", LogLevel.WARNING)
                if (error != null && refusesTheIdle(error)) idleInterstitial.onRefused()
            },
        )
    }

    // The refusals that tell the idle controller this show was declined by a rule.
    private fun refusesTheIdle(error: AdError): Boolean = when (error) {
        is AdError.EvaluateDisplayFailed,
        is AdError.DisabledPlacement,
        is AdError.BreaksPayingUserRule,
        is AdError.BreaksFirstSessionRule,
        is AdError.DailyLimitReached,
        is AdError.NotEnoughTimeInBackground,
        is AdError.MemoryLimitReached,
            -> true

        else -> false
    }

    /**
     * Uses the first interstitial placement flagged to trigger on return from background, in the
     * map's iteration order; nothing happens without a config or such a placement.
     */
    internal fun tryShowInterstitialFromBackground() {
        val config = adsConfig ?: return
        val backgroundTrigger = config.interstitialPlacementConfigs.entries
            .firstOrNull { it.value.triggerWhenBackFromBackground == true }
            ?: return
        val placementId = backgroundTrigger.key

        // Skipped while a full-screen ad is on screen, so returning from background during an ad
        // does not queue a second one.
        if (!mediation.isShowingFullScreenAd()) {
            showInterstitialAd(
                placementId = placementId,
                opportunityId = null,
                onAdClosed = null,
                onAdDisplayed = { _, error ->
                    if (error != null) WildLogger.log("[Show] failed to show the automatic background ad", LogLevel.WARNING)
                },
            )
        }
    }

    /** Prioritized rewarded ads, highest priority first. */
    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK already picks the highest-revenue ready ad unit when you show. Reading this list also reports a cache-miss and asks the cache to load, so polling it perturbs the load sequence. Use checkRewardedAdFill for readiness instead.",
    )
    /**
     * Forwards to the mediation without an init check.
     */
    override val prioritizedRewardedAds: List<WildAdInfo> get() = mediation.getPrioritizedRewardedAds()

    /** Prioritized interstitial ads, highest priority first. */
    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK already picks the highest-revenue ready ad unit when you show. Reading this list also reports a cache-miss and asks the cache to load, so polling it perturbs the load sequence. Use checkRewardedAdFill for readiness instead.",
    )
    /**
     * Forwards to the mediation without an init check.
     */
    override val prioritizedInterstitialAds: List<WildAdInfo> get() = mediation.getPrioritizedInterstitialAds()

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type API (checkRewardedAdFill) instead.",
    )
    /**
     * Forwards to the mediation without an init check.
     */
    override val interstitialAdUnitIds: List<String> get() = mediation.getInterstitialAdUnitIds()

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type API (checkRewardedAdFill) instead.",
    )
    /**
     * Forwards to the mediation without an init check.
     */
    override val rewardedAdUnitIds: List<String> get() = mediation.getRewardedAdUnitIds()

    /**
     * Holds the cap that showFullScreenAd clamps maxWaitMs to.
     */
    companion object {
        // Upper bound for the time a show may wait for a fill.
        private const val MAX_SHOW_MAX_WAIT_MS = 60_000L
    }
}
