/*
 * Runs one ad unit through a small state machine: IDLE, QUEUED, LOADING, RETRY_WAIT and READY. A
 * request passes gates for a stopped controller, an on-screen ad, readiness, memory pressure and
 * cache admission. If all gates pass, the load runs in its own coroutine outside the mutex, and
 * its outcome either marks the unit READY or arms a backoff wake. When a wake fires, the unit goes
 * back to IDLE and returns to the controller through onRetryDue, which is expected to call
 * requestLoad again. Counters, the pending backoff delay and the creative-block marker are shared
 * between entry points and only change under the mutex, except for a few volatile fast-path reads.
 */
package adsmanager.core.mediation

import adsmanager.core.internal.Clock
import adsmanager.core.internal.LoadEvent
import adsmanager.core.internal.LoadEventListener
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.internal.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Drives the load lifecycle of a single [ad] unit: starts it, holds it back under memory or
 * cache-limit pressure, and retries it on failure with backoff from a [HybridRetryPolicy].
 * Everything outside the unit (the actual load, controller and screen state, cache admission)
 * comes through [Callbacks].
 *
 * Concurrency: state-changing entry points run in [scope] under [mutex]. [Callbacks.onUnitLoadCompleted]
 * after a finished load and [Callbacks.onRetryDue] are called outside the lock.
 */
class AdUnitLoader(
    val ad: IWildFullScreenAd,
    private val retryPolicy: HybridRetryPolicy,
    private val scope: CoroutineScope,
    private val callbacks: Callbacks,
    /** Shared concurrent-load cap; `null` = no cap. */
    private val loadLimiter: Semaphore? = null,
    private val loadEventListener: LoadEventListener = LoadEventListener.NONE,
    private val clock: Clock = SystemClock,
) {
    // ---- Callbacks: the seam between the loader and the controller ------------------------

    interface Callbacks {
        /** Loads [ad] now and returns the outcome. */
        suspend fun performLoad(
            ad: IWildFullScreenAd,
            trigger: LoadTrigger,
            retryCount: Int,
            floorRetryCount: Int,
            unitAttemptSeq: Int,
            backoffDelayMs: Long,
            phasedMode: Boolean,
            chainStartedAtMs: Long,
        ): LoadOutcome

        /** While memory-limited, a load is skipped and retried after a backoff. */
        val isMemoryLimited: Boolean

        /** While stopped, no load starts and no retry is handed back. */
        val isControllerStopped: Boolean

        /** True while a full-screen ad is showing; no load starts then. */
        val isAnyAdOnScreen: Boolean

        /** Global cap on cached ads, or `null` = no cap. The loader itself does not read it. */
        fun cachedAdsLimit(): Int? = null

        /**
         * Admission gate for cached-ads backpressure. Returns `true` once the load is admitted
         * (after invoking [admit]), or `false` to defer it — a deferred load re-checks every
         * [cacheLimitRecheckIntervalMs]. The default admits unconditionally.
         */
        fun admitUnderCacheLimit(loader: AdUnitLoader, admit: () -> Unit): Boolean {
            // Calling admit before returning true matters: in startLoadLocked, that lambda moves
            // the unit to QUEUED and ends any cache-limit hold, so an override that returns true
            // without calling it leaves both unchanged.
            admit()
            return true
        }

        /** How often a cache-blocked load re-checks [admitUnderCacheLimit]. */
        fun cacheLimitRecheckIntervalMs(): Long = 30_000L

        /** Observability hook: a memory-blocked skip happened (no request fired). */
        fun reportMemorySkip(adUnitId: String, retryCount: Int)
        /** Observability hook: a cache-limit deferral started (load skipped at the request). */
        fun reportCacheLimitSkip(adUnitId: String, retryCount: Int) {}

        /** A load attempt finished, or the ad was already ready when a load was requested. */
        fun onUnitLoadCompleted(loader: AdUnitLoader, success: Boolean)

        /** A retry or cache-limit wait elapsed; the controller requests the load again. */
        fun onRetryDue(loader: AdUnitLoader, trigger: LoadTrigger)
    }

    /**
     * Read from the ad's config on every access, not cached.
     */
    val adUnitId: String get() = ad.adUnitConfig.adUnitId

    // ---- Per-unit state --------------------------------------------------------------------

    /** Consecutive failed or skipped attempts; cleared by [onShowFinished]. */
    @Volatile
    internal var retryCount: Int = 0
        private set

    /** Consecutive failures that did not preserve the bid floor; reset on success. */
    @Volatile
    internal var floorRetryCount: Int = 0
        private set

    /** True while a creative-block triggered reload is armed but not yet started. */
    @Volatile
    private var creativeBlockReloadPending: Boolean = false

    /** Current load state of this unit. */
    @Volatile
    internal var state: AdUnitLoadState = AdUnitLoadState.IDLE
        private set

    /** Point-in-time snapshot of this unit's load chain. Reads only — safe at any time. */
    fun snapshot(): AdUnitLoadStateSnapshot = AdUnitLoadStateSnapshot(
        adUnitId = adUnitId,
        adType = ad.adType,
        state = state.toSnapshotState(),
        retryCount = retryCount,
        floorRetryCount = floorRetryCount,
        lastRetryDelayMs = lastRetryDelayMs.takeIf { it > 0 },
        lastErrorCode = lastErrorCode,
        lastMediationResultCode = ad.lastLoadError?.mediationCode,
        bidFloor = ad.currentBidFloor,
        eCpmFloor = ad.adInfo?.ecpm,
        enabledWithBidFloor = ad.adUnitConfig.isEnabledWithBidFloor,
        autoRetriesDisabled = ad.autoRetriesDisabled,
        b2bLoadDisabled = ad.b2bLoadDisabled,
        isReady = ad.isReady,
        isHeldByCacheLimit = isHeldByCacheLimit,
    )

    /**
     * Builds one LoadEvent tagged with this unit's ad type and id; transition is a short label
     * such as "loading" or "retry-scheduled".
     */
    private fun emit(transition: String, detail: String = "") =
        loadEventListener.onLoadEvent(LoadEvent(ad.adType, adUnitId, transition, detail))

    /** Sequence number handed to each started load attempt. */
    private var attemptSeq: Int = 0
    // Start time of the current load chain. Null before the first load and cleared once the
    // unit becomes ready.
    @Volatile private var chainStartedAtMs: Long? = null
    /** Maps the internal [state] onto the public [AdUnitLoadStateSnapshot.State] vocabulary. */
    private fun AdUnitLoadState.toSnapshotState(): AdUnitLoadStateSnapshot.State = when (this) {
        // A failure seen while the controller was stopped leaves the unit IDLE with lastLoadFailed
        // set, so it is reported as FAILED rather than IDLE.
        AdUnitLoadState.IDLE -> if (lastLoadFailed) AdUnitLoadStateSnapshot.State.FAILED else AdUnitLoadStateSnapshot.State.IDLE
        // A load that starts after a failed one counts as a retry attempt, so it shows as
        // RETRYING.
        AdUnitLoadState.LOADING ->
            if (lastLoadFailed) AdUnitLoadStateSnapshot.State.RETRYING else AdUnitLoadStateSnapshot.State.LOADING
        AdUnitLoadState.QUEUED -> AdUnitLoadStateSnapshot.State.QUEUED
        AdUnitLoadState.RETRY_WAIT -> AdUnitLoadStateSnapshot.State.RETRYING
        AdUnitLoadState.READY -> AdUnitLoadStateSnapshot.State.READY
    }

    /** Error code of the last load outcome, or `null` if it succeeded. */
    @Volatile internal var lastErrorCode: String? = null
        private set
    /** True while the last outcome was a failure, so [snapshot] can report RETRYING vs FAILED. */
    @Volatile private var lastLoadFailed: Boolean = false
    /** Last backoff delay scheduled (ms), `0` before the first retry — diagnostic only. */
    @Volatile internal var lastRetryDelayMs: Long = 0L
        private set
    /**
     * The wake coroutine armed by scheduleWakeLocked; it is only cancelled by an urgent
     * requestLoad.
     */
    private var retryJob: Job? = null
    @Volatile
    private var pendingBackoffDelayMs: Long = 0L
    /** True while loads are deferred by the cache-limit gate. */
    @Volatile
    internal var isHeldByCacheLimit: Boolean = false
        private set
    /** When the current cache-limit hold started. */
    @Volatile
    internal var heldSinceMs: Long = 0L
        private set
    /**
     * Serialization point for the state-mutating entry points ([requestLoad], [onCreativeBlocked],
     * load completion and retry timers).
     */
    private val mutex = Mutex()

    /**
     * Requests a load unless one is pending, or a retry wait or creative-block reload is armed.
     * An [urgent] request overrides both and cuts a retry wait short. Launches and returns
     * immediately; the launched coroutine runs [mutex]-serialized.
     *
     * @param trigger why this load is being attempted; forwarded to [Callbacks.performLoad].
     * @param phasedMode forwarded to [Callbacks.performLoad].
     * @return the launched job, or `null` when the request was skipped.
     */
    fun requestLoad(
        trigger: LoadTrigger, phasedMode: Boolean = false,
        urgent: Boolean = false,
    ): Job? {
        // Lock-free fast path; since && binds tighter than ||, a pending load always skips, while
        // a retry wait or creative-block marker skips only non-urgent requests. The check is
        // repeated under the mutex because state can change before the coroutine runs.
        if (state.isLoadPending || (state == AdUnitLoadState.RETRY_WAIT || creativeBlockReloadPending) && !urgent) return null
        return scope.launch {
            mutex.withLock {
                // Here a non-urgent request in RETRY_WAIT falls through to the when below, whose
                // RETRY_WAIT branch does nothing, so the armed wait stays intact.
                if (state.isLoadPending || creativeBlockReloadPending && !urgent) return@launch
                when (state) {
                    // An urgent request cancels the retry wait and loads right away.
                    AdUnitLoadState.RETRY_WAIT -> if (urgent) {
                        // Zeroing pendingBackoffDelayMs before starting means the urgent load
                        // reports backoffDelayMs 0, not the cut-short wait.
                        retryJob?.cancel()
                        retryJob = null
                        pendingBackoffDelayMs = 0L
                        startLoadLocked(trigger, phasedMode)
                    }
                    else -> startLoadLocked(trigger, phasedMode)
                }
            }
        }
    }

    /**
     * Called when the creative was blocked: backs off before reloading. While a load is pending,
     * only the marker is set; the running load consumes it on completion.
     */
    fun onCreativeBlocked() {
        // Set before launching, so a requestLoad arriving before this coroutine takes the lock is
        // already rejected at the fast path unless urgent.
        creativeBlockReloadPending = true
        scope.launch {
            mutex.withLock {
                if (state.isLoadPending) {
                    // startLoadLocked clears the marker when a load starts, so a load that began
                    // between the launch and this lock would have erased it; setting it again lets
                    // that load's completion handler see it.
                    creativeBlockReloadPending = true
                    return@launch
                }
                backOffAfterCreativeBlockLocked()
            }
        }
    }


    /**
     * Consumes the creative-block marker and schedules a backoff reload, unless a retry wait is
     * already armed or the ad is ready.
     */
    private fun backOffAfterCreativeBlockLocked() {
        creativeBlockReloadPending = false // consumes pending marker
        // An armed retry wait already delays the next load, and a ready ad needs no reload, so
        // neither case schedules another wake.
        if (state != AdUnitLoadState.RETRY_WAIT && !ad.isReady) {
            // Raising retryCount feeds nextCooldownMs, so repeated creative blocks produce longer
            // cooldowns, just as failures do.
            retryCount ++ // backoff for reasons different from load failures
            scheduleRetryLocked(isConnectionError = false, trigger = LoadTrigger.RELOAD_AFTER_CREATIVE_BLOCK)
        }
    }

    /**
     * Show callback: clear the consecutive-failure counter.
     */
    fun onShowFinished() {
        // Undispatched, so the reset takes the mutex (or queues for it) before a load requested
        // right after this call.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { mutex.withLock { retryCount = 0 } }
    }

    // ---- Retry machinery (internal; the controller never calls it directly) ----------------

    /**
     * Starts a load under [mutex] unless the controller is stopped, an ad is on screen, the ad is
     * already ready or cannot load, or memory or the cache limit holds it back.
     */
    private fun startLoadLocked(trigger: LoadTrigger, phasedMode: Boolean) {
        // A starting load takes over the pending creative-block marker.
        creativeBlockReloadPending = false
        // Example: a wake armed with 8000 ms passes 8000 to the load started from onRetryDue; any
        // later start without a new backoff passes 0.
        val backoffDelayMs = pendingBackoffDelayMs
        pendingBackoffDelayMs = 0L
        // Returns without arming any wake, so nothing restarts the unit until the controller calls
        // requestLoad again.
        if (callbacks.isControllerStopped || callbacks.isAnyAdOnScreen) {
            state = AdUnitLoadState.IDLE
            return
        }
        // Unlike a finished load, this completion callback runs while the mutex is held.
        if (ad.isReady) {
            isHeldByCacheLimit = false
            state = AdUnitLoadState.READY
            callbacks.onUnitLoadCompleted(this@AdUnitLoader, success = true)
            return
        }
        // Also a dead end with no wake; the unit waits in IDLE.
        if (!ad.canLoad) {
            state = AdUnitLoadState.IDLE
            return
        }
        // Memory pressure is checked ahead of the cache limit, so a unit held by both defers
        // on memory and reports the memory skip, not the cache one.
        if (callbacks.isMemoryLimited) {
            isHeldByCacheLimit = false
            callbacks.reportMemorySkip(adUnitId, retryCount)
            // Incremented after the report, so the report carries the count from before this skip
            // and the backoff uses the raised count.
            retryCount += 1
            scheduleRetryLocked(isConnectionError = false)
            return
        }
        // Cached-ads backpressure (on-load gate): over the limit, defer instead of loading.
        if (!callbacks.admitUnderCacheLimit(this@AdUnitLoader,
                { state = AdUnitLoadState.QUEUED; isHeldByCacheLimit = false })) {
            // A hold starts only once: heldSinceMs and the skip report are set on the first
            // deferral, and later re-checks keep them until admission, readiness or a memory skip
            // clears the flag.
            if (!isHeldByCacheLimit) {
                isHeldByCacheLimit = true // start
                heldSinceMs = clock.nowMs()
                // One report at defer start, not per re-check.
                callbacks.reportCacheLimitSkip(adUnitId, retryCount)
            }
            // Reuses the wake path but leaves retryCount and pendingBackoffDelayMs untouched, so
            // cache waits do not lengthen the failure backoff.
            scheduleWakeLocked(callbacks.cacheLimitRecheckIntervalMs(), "cache-limit-wait")
            return
        }
        // All gates open: launch the real load (returns at once).
        val unitAttemptSeq = attemptSeq++
        scope.launch {
            val outcome =
                runLoad(trigger, retryCount, floorRetryCount, unitAttemptSeq, backoffDelayMs, phasedMode)
            // Written before the mutex is taken, so snapshot can report the new error while state
            // still shows LOADING.
            lastErrorCode = if (outcome.hasFailure) outcome.errorCode else null
            lastLoadFailed = outcome.hasFailure
            mutex.withLock {
                if (!outcome.hasFailure) {
                    state = AdUnitLoadState.READY
                    floorRetryCount = 0
                    chainStartedAtMs = null
                    emit("ready")
                } else {
                    // Example: a failure with preserveBidFloor true turns retry 2, floor 1 into
                    // retry 3, floor 1; without it, both rise.
                    retryCount += 1
                    if (!outcome.preserveBidFloor) floorRetryCount += 1
                    // A stopped controller gets no further retry.
                    if (callbacks.isControllerStopped) {
                        state = AdUnitLoadState.IDLE
                        // No wake is armed, so the unit waits in IDLE with lastLoadFailed set.
                        emit("idle", "failed error=${outcome.errorCode ?: "-"}")
                    } else scheduleRetryLocked(outcome.isConnectionError)
                }
                // Consume a creative-block marker set during the load; after a failure the
                // retry scheduled above already covers it.
                val reloadAfterCreativeBlock = creativeBlockReloadPending
                // Cleared in both branches so one marker never triggers two backoffs.
                creativeBlockReloadPending = false
                if (reloadAfterCreativeBlock && !outcome.hasFailure)
                    // backOffAfterCreativeBlockLocked still skips the reload when the ad reports
                    // ready.
                    backOffAfterCreativeBlockLocked()
            }
            // Called after the mutex is released and after the state update, so the controller
            // sees READY, RETRY_WAIT or IDLE rather than LOADING.
            callbacks.onUnitLoadCompleted(this@AdUnitLoader, success = !outcome.hasFailure)
        }
    }

    /**
     * Runs outside the mutex; the counters arrive as values captured when the load launched.
     */
    private suspend fun runLoad(trigger: LoadTrigger, retryCount: Int, floorRetryCount: Int, seq: Int,
                                backoffDelayMs: Long, phasedMode: Boolean): LoadOutcome {
        suspend fun load(): LoadOutcome {
            // Set only after any limiter permit is obtained, so while waiting for a permit the
            // unit keeps the state startLoadLocked left, usually QUEUED.
            state = AdUnitLoadState.LOADING
            emit("loading", "trigger=${trigger.value} retry=$retryCount floor_retry=$floorRetryCount phased=$phasedMode")
            // The first attempt of a chain stamps its start time, and retries reuse it until
            // success clears it. Example: first load at 1000, retry at 9000, both pass 1000.
            val startMs = chainStartedAtMs ?: clock.nowMs().also { chainStartedAtMs = it }
            return callbacks.performLoad(ad, trigger, retryCount, floorRetryCount, seq,
                backoffDelayMs, phasedMode, startMs,
            )
        }

        // Hold a permit of the shared concurrent-load cap while loading, if one is set.
        val limiter = loadLimiter ?: return load()
        // withPermit releases the permit even if performLoad throws; the return inside the inline
        // lambda returns from runLoad.
        limiter.withPermit { return load() }
    }


    /**
     * Computes the next backoff for the current [retryCount] and arms the retry wake as state
     * [AdUnitLoadState.RETRY_WAIT].
     */
    private fun scheduleRetryLocked(
        isConnectionError: Boolean,
        trigger: LoadTrigger = LoadTrigger.RETRY_AFTER_FAILURE,
    ) {
        // retryCount already includes the failure or skip that led here, as every caller
        // increments it first.
        val delayMs = retryPolicy.nextCooldownMs(
            retryCount = retryCount,
            isConnectionError = isConnectionError,
        )
        lastRetryDelayMs = delayMs
        // Kept apart from the wake job so the next load still sees the delay if the job is cancelled.
        pendingBackoffDelayMs = delayMs
        // The wake's trigger defaults to RETRY_AFTER_FAILURE; creative-block backoffs pass their
        // own.
        scheduleWakeLocked(
            delayMs, "retry-scheduled",
            "retry=$retryCount error=${lastErrorCode ?: "-"}",
            trigger = trigger,
        )
    }

    /**
     * Enters [AdUnitLoadState.RETRY_WAIT] and, [delayMs] later, hands the unit back through
     * [Callbacks.onRetryDue] unless the wait was superseded or the controller stopped. Shared by
     * the failure backoff and the cache-limit re-check.
     */
    private fun scheduleWakeLocked(
        delayMs: Long, transition: String, detail: String = "",
        trigger: LoadTrigger = LoadTrigger.RETRY_AFTER_FAILURE,
    ) {
        // Entering RETRY_WAIT is what makes later non-urgent requestLoad calls skip until the wake
        // fires.
        state = AdUnitLoadState.RETRY_WAIT
        emit(transition, "in ${delayMs}ms $detail".trimEnd())
        // The previous job reference is replaced, and any wake checks the state guard below before
        // acting.
        retryJob = scope.launch {
            // Cancelling retryJob interrupts this delay, so a cancelled wait never reaches the
            // state check.
            delay(delayMs)
            var isDue = false
            mutex.withLock {
                // Only a wait that is still armed fires.
                if (state == AdUnitLoadState.RETRY_WAIT) {
                    // Leaving RETRY_WAIT before the hand-back lets the controller's follow-up
                    // requestLoad pass the fast-path gate.
                    state = AdUnitLoadState.IDLE
                    // A stopped controller still moves the unit to IDLE but gets no onRetryDue.
                    isDue = !callbacks.isControllerStopped
                }
            }
            if (isDue)
                // Invoked after the mutex is released, so the controller's reaction does not run
                // under this loader's lock.
                callbacks.onRetryDue(this@AdUnitLoader, trigger)
        }
    }

    // ---- Lifecycle -------------------------------------------------------------------------

    fun onStop() {
    }

}
