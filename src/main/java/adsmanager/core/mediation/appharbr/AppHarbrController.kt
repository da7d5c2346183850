/*
 * Starts one AppHarbr session from its config and keeps the facts the rest of the ads code reads
 * from it. start() runs its gates in order, and each early exit records a final session state.
 * When every gate passes, it launches the process-wide init and registers onOutcome to run when
 * that init completes. awaitReady() waits up to the configured timeout and then freezes the
 * session under outcomeLock, so a later outcome is only logged. guard(), isWatching and
 * sessionAnalyticsParams read the volatile fields that start() and onOutcome write, and they
 * return null, false or empty until start() has run.
 */
package adsmanager.core.mediation.appharbr

import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AppHarbrConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.Clock
import adsmanager.core.internal.ElapsedRealtimeClock
import adsmanager.core.mediation.ICreativeGuard
import adsmanager.core.mediation.isMainThread as isOnMainThread
import adsmanager.core.mediation.runOnMain
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.WildLogger
import android.content.Context
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives the whole AppHarbr lifecycle for one session: it starts the
 * process-wide init, waits for it within the configured deadline, and hands out
 * the creative guard and the session analytics.
 *
 * Every input that decides something is injected: the init process
 * ([processInit]), the bridge ([bridgeProvider]), the [clock] and the
 * main-thread dispatch + probe ([onMain], [isMainThread]).
 */
internal class AppHarbrController(
    private val context: Context,
    private val bridgeProvider: () -> IAppHarbrBridge? = { AppHarbrSupport.createBridge() },
    private val clock: Clock = ElapsedRealtimeClock,
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry,
    // onMain posts work to the main thread; isMainThread tells whether the
    // caller is already on it.
    private val onMain: (() -> Unit) -> Unit = ::runOnMain,
    private val isMainThread: () -> Boolean = ::isOnMainThread,
    // Where the process-wide AppHarbr initialization comes from; defaulted to
    // the shared instance.
    private val processInit: () -> AppHarbrProcessInit = { AppHarbrProcessInit.shared },
) {
    // Null until start() runs; every reader treats null as a session that has not started.
    @Volatile private var state: AppHarbrSessionState? = null
    @Volatile private var config: AppHarbrConfig? = null
    @Volatile private var bridge: IAppHarbrBridge? = null
    @Volatile private var adTypes: Set<AdType>? = null
    @Volatile private var initDurationMs: Long? = null
    @Volatile private var initError: String? = null
    // Set only when start() reaches the init; otherwise awaitReady() returns at once.
    @Volatile private var pending: Deferred<AppHarbrProcessInit.Outcome>? = null

    // The init outcome may complete on another thread: recording it and
    // freezing the session at the deadline are kept atomic against one another.
    private val outcomeLock = Any()
    // Read and written only inside outcomeLock. awaitReady() sets it once, and onOutcome checks it
    // to decide whether an outcome is recorded or only logged.
    private var frozen = false

    // The resolved session facts. Empty until the session has been started.
    val sessionAnalyticsParams: Map<String, String>
        get() {
            val cfg = config ?: return emptyMap()
            val resolved = state ?: return emptyMap()
            // A disabled session reports its state alone, without the debug flag or any init
            // facts.
            if (resolved == AppHarbrSessionState.DISABLED) {
                return mapOf("appharbr_state" to resolved.value)
            }
            val params =
                mutableMapOf(
                    "appharbr_state" to resolved.value,
                    "appharbr_debug" to cfg.debug.toString(),
                )
            // adTypes is assigned only on the path that reaches the bridge, so a KEY_MISSING or
            // MODULE_MISSING session reports its state and debug flag without ad types.
            adTypes?.let { params["appharbr_ad_types"] = adTypesParam(it) }
            // Init-time facts, present once an outcome has been recorded.
            initDurationMs?.let { params["appharbr_init_ms"] = it.toString() }
            initError?.let { params["appharbr_init_error"] = it }
            bridge?.let { activeBridge ->
                // A version getter that throws leaves the version out.
                runCatching { activeBridge.sdkVersion }.getOrNull()?.let {
                    params["appharbr_sdk_version"] = it
                }
            }
            return params
        }

    fun start(
        config: AppHarbrConfig,
        mediation: MediationId,
    ) {
        // The config is stored before any gate, so analytics and onConfigurationChanged work for
        // sessions that end up disabled or unsupported.
        this.config = config
        // The gates run in this order and the first one that fails decides the state. For example,
        // a disabled config with a blank key reports DISABLED, not KEY_MISSING.
        if (!config.enabled) {
            state = AppHarbrSessionState.DISABLED
            return
        }
        if (mediation != MediationId.MAX) {
            WildLogger.log(
                "[Mediation] appharbr does not support mediation=$mediation",
                LogLevel.INFO,
            )
            state = AppHarbrSessionState.MEDIATION_UNSUPPORTED
            return
        }
        if (config.apiKey.isBlank()) {
            WildLogger.log(
                "[Config] appHarbrConfig enabled but apiKey is empty, appharbr stays off",
                LogLevel.WARNING,
            )
            state = AppHarbrSessionState.KEY_MISSING
            return
        }
        if (config.debug) {
            WildLogger.log(
                "[Config] appHarbrConfig.debug is on; never serve it in production",
                LogLevel.WARNING,
            )
        }
        // When the provider returns null, bridge and adTypes stay null, so guard() returns null
        // and the dashboard cannot be launched.
        val resolved = bridgeProvider()
        if (resolved == null) {
            state = AppHarbrSessionState.MODULE_MISSING
            return
        }
        // adTypes and bridge are written before state becomes INIT_PENDING, so a reader that sees
        // INIT_PENDING through the volatile field also sees both values.
        adTypes = resolveAdTypes(config.adTypes)
        bridge = resolved
        state = AppHarbrSessionState.INIT_PENDING

        val settings =
            AppHarbrInitSettings(config.apiKey, config.debug, config.debugBlockDomains, config.muteAds)
        // The block runs the bridge initialize. If it throws, the error goes to telemetry and is
        // turned into a Failure with EXCEPTION_REASON, so the deferred still completes instead of
        // waiting until the deadline.
        val init =
            processInit().start(clock) { complete ->
                WildLogger.log(
                    "[Init] appharbr initialization started" +
                        " timeout_ms=${config.effectiveInitTimeoutMs}" +
                        " debug=${config.debug}",
                    LogLevel.INFO,
                )
                try {
                    resolved.initialize(context, settings, complete)
                } catch (throwable: Throwable) {
                    telemetry.reportError(
                        TelemetryErrorCode.APPHARBR_INIT_FAILED,
                        throwable.message ?: "AppHarbr initialization failed",
                        throwable,
                    )
                    complete(AppHarbrInitResult.Failure(AppHarbrController.EXCEPTION_REASON))
                }
            }
        pending = init
        // If the deferred has already completed, kotlinx invokes this handler immediately, so an
        // outcome is recorded even when the init finished before this line.
        init.invokeOnCompletion {
            // Runs on whichever thread completes the init.
            onOutcome(init)
        }
    }

    /**
     * Awaits the init within the configured deadline. A deadline that passes is
     * not a failure: mediation starts, and an outcome arriving later is only
     * logged.
     */
    suspend fun awaitReady() {
        val init = pending ?: return
        // With no config the timeout counts as zero.
        val timeoutMs = config?.effectiveInitTimeoutMs ?: 0L
        // With a timeout of zero or less there is no wait: an init that is still running is frozen
        // at once, and no timeout is logged.
        if (timeoutMs > 0L) {
            withTimeoutOrNull(timeoutMs) { init.await() }
        }
        if (init.isCompleted) return
        // Freezing is atomic with the completion callback: an outcome recorded
        // before this lock keeps its state, one arriving after it is only logged.
        synchronized(outcomeLock) {
            // If onOutcome has already moved the state to INITIALIZED or INIT_FAILED, that result
            // stands and nothing is frozen.
            if (state != AppHarbrSessionState.INIT_PENDING) return
            // From here the state stays INIT_PENDING for the rest of the session.
            frozen = true
        }
        if (timeoutMs > 0L) {
            WildLogger.log(
                "[Init] appharbr initialization timed out, starting mediation" +
                    " timeout_ms=$timeoutMs",
                LogLevel.WARNING,
            )
        }
    }

    private val isWatching: Boolean
        get() =
            when (state) {
                // INIT_PENDING counts as watching, so a session frozen at the deadline keeps
                // guarding the configured ad types.
                AppHarbrSessionState.INITIALIZED, AppHarbrSessionState.INIT_PENDING -> true
                else -> false
            }

    /** Whether AppHarbr protects this ad type in the current session. */
    fun isWatching(adType: AdType): Boolean = isWatching && adTypes?.contains(adType) == true

    /**
     * The create-time double-check for the watched ad types.
     * Null when nothing is still watching.
     */
    fun guard(): ICreativeGuard? {
        val resolved = bridge ?: return null
        val types = adTypes ?: return null
        val cfg = config ?: return null
        // Even with a bridge and ad types present, an INIT_FAILED or unstarted session gets no
        // guard.
        return if (isWatching) {
            AppHarbrCreativeGuard(resolved, onMain, isMainThread, types, cfg.effectiveDeadlineMs)
        } else {
            null
        }
    }

    /**
     * Observed, never applied: a changed AppHarbr config takes effect from the
     * next launch. The change is logged once per session.
     */
    fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // Compares by equality with the stored config. Before start() the stored value is null, so
        // any non-null new config counts as changed.
        if (newConfig.appHarbrConfig == config) return
        // After the first change is noted, later changes return here without logging.
        if (configChangeNoted) return
        configChangeNoted = true
        if (WildLogger.isLoggable(LogLevel.DEBUG)) {
            WildLogger.log(
                "[Config] appHarbrConfig changed mid-session;" +
                    " it applies from the next launch",
                LogLevel.DEBUG,
            )
        }
    }

    // Only read inside onConfigurationChanged, so declaring it below that method has no effect on
    // its initial value.
    @Volatile private var configChangeNoted = false

    /** Opens the AppHarbr integration dashboard; false when there is no session. */
    fun launchIntegrationDashboard(): Boolean {
        // Returns true as soon as a bridge exists; a launch that later fails on the main thread is
        // only logged.
        val resolved = bridge ?: return false
        // Launched on the main thread.
        onMain {
            runCatching { resolved.launchIntegrationDashboard() }
                .onFailure {
                    WildLogger.log("[Debug] appharbr dashboard could not be launched", LogLevel.WARNING, it)
                }
        }
        return true
    }

    private fun onOutcome(init: Deferred<AppHarbrProcessInit.Outcome>) {
        // This runs only after the deferred has completed, so getCompleted returns the outcome,
        // destructured into the result and its duration.
        val (result, durationMs) = init.getCompleted()
        val late =
            synchronized(outcomeLock) {
                // An outcome recorded before the freeze sets the duration and the state; a failure
                // also keeps its reason for analytics.
                if (!frozen) {
                    initDurationMs = durationMs
                    when (result) {
                        AppHarbrInitResult.Success -> state = AppHarbrSessionState.INITIALIZED
                        is AppHarbrInitResult.Failure -> {
                            state = AppHarbrSessionState.INIT_FAILED
                            initError = result.reason
                        }
                    }
                }
                // A late outcome is only logged, never recorded into the session.
                frozen
            }
        // The suffix marks the log of an outcome that arrived after awaitReady() froze the
        // session.
        val lateSuffix = if (late) LATE_SUFFIX else ""
        when (result) {
            AppHarbrInitResult.Success ->
                WildLogger.log(
                    "[Init] appharbr initialized$lateSuffix duration_ms=$durationMs",
                    LogLevel.INFO,
                )
            is AppHarbrInitResult.Failure ->
                WildLogger.log(
                    "[Init] appharbr initialization failed$lateSuffix reason=${result.reason}",
                    LogLevel.WARNING,
                )
        }
    }

    companion object {
        internal const val EXCEPTION_REASON = "EXCEPTION"
        private const val LATE_SUFFIX = " after mediation started"
        private const val NO_AD_TYPES = "NONE"

        /**
         * Maps the configured names onto [AdType]s, ignoring case and
         * surrounding whitespace. Names that match no ad type are logged and
         * dropped.
         */
        internal fun resolveAdTypes(names: List<String>): Set<AdType> {
            // Each configured name is paired with the first AdType entry that matches it after
            // trimming and ignoring case, or with null when none matches.
            val matches =
                names.map { name ->
                    name to AdType.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
                }

            // Unmatched names are logged exactly as configured, untrimmed.
            val unmatched = matches.filter { it.second == null }.map { it.first }

            if (unmatched.isNotEmpty()) {
                WildLogger.log(
                    "[Config] appHarbrConfig.adTypes values ignored values=" + unmatched.joinToString(","),
                    LogLevel.WARNING,
                )
            }

            // Duplicates collapse here: two spellings of the same entry yield one AdType.
            val resolved = matches.mapNotNull { it.second }.toSet()

            // An empty list, or one where nothing matched, gives an empty set. start() still
            // initializes, isWatching(adType) is then false for every type, and guard() still
            // returns a guard holding the empty set.
            if (resolved.isEmpty()) {
                WildLogger.log(
                    "[Config] appHarbrConfig.adTypes is empty, appharbr monitors no ad",
                    LogLevel.WARNING,
                )
            }

            return resolved
        }

        /**
         * The watched ad types in [AdType] order, comma-separated, or
         * [NO_AD_TYPES] when there are none.
         */
        private fun adTypesParam(adTypes: Set<AdType>): String =
            AdType.entries
                .filter { it in adTypes }
                .joinToString(",") { it.name }
                .ifEmpty { NO_AD_TYPES }
    }
}
