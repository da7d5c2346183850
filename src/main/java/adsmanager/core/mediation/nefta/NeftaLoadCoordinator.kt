/*
 * Decides when each full-screen ad unit of one ad type may start loading, and with what bid floor,
 * keeping one mutable state per unit under a single lock. Triggers from the controller (onTrigger,
 * requestUnit, show events, re-registration) call tryStartLocked, which applies the track gates:
 * waiting for the first optimized response, the backfill delay, the global cooldown and one
 * in-flight load per track. A started unit runs runAttempt in the scope: optimized units first
 * await an insight for their floor, then Callbacks.performLoad runs, and its outcome marks the
 * unit READY or schedules a retry. Every timer re-enters the lock through schedule and offers idle
 * units again.
 */
package adsmanager.core.mediation.nefta

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.internal.Clock
import adsmanager.core.internal.LoadEvent
import adsmanager.core.internal.LoadEventListener
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.internal.SystemClock
import adsmanager.core.mediation.AdUnitLoadStateSnapshot
import adsmanager.core.mediation.CacheCoordinator
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.LoadOutcome
import adsmanager.core.utils.WildLogger
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Loads Nefta ad units on two tracks: OPTIMIZED units (those carrying a bid
 * floor) load with the floor from a Nefta insight, BACKFILL units load without
 * one. Until the first optimized response arrives the other optimized units
 * wait and backfill may be delayed; a backstop timer releases them. Optimized
 * loads are paced by the SDK's global track cooldown.
 *
 * All unit state is guarded by [lock].
 */
internal class NeftaLoadCoordinator(
    ads: List<IWildFullScreenAd>,
    private val adType: AdType,
    private val plan: NeftaPlan,
    private val scope: CoroutineScope,
    private val callbacks: Callbacks,
    private val loadEventListener: LoadEventListener = LoadEventListener.NONE,
    private val clock: Clock = SystemClock,
) : CacheCoordinator {
    /**
     * Guards every UnitState field and the track flags below; timers and attempt continuations
     * take it before touching state.
     */
    private val lock = Any()

    private enum class State { IDLE, LOADING, READY, RETRY_WAIT }

    /**
     * Everything one load attempt needs.
     *
     * @property floorSource how the floor was obtained
     * @property floorRetryCount consecutive failures of fallback-priced loads
     * @property insightResult how the awaited Nefta insight resolved
     * @property insightLatencyMs time from the insight request to its answer
     *   or the timeout
     * @property unitAttemptSeq per-unit attempt ordinal, never reset
     * @property backoffDelayMs the retry delay this attempt waited, 0 on a
     *   fresh attempt
     * @property chainStartedAtMs when the current retry chain started
     */
    data class TrackLoad(
        val ad: IWildFullScreenAd,
        val trigger: LoadTrigger,
        val track: NeftaTrack,
        val floor: Double?,
        val floorSource: NeftaFloorSource,
        val floorRetryCount: Int,
        val insightResult: NeftaInsightResult?,
        val insightLatencyMs: Long?,
        val retryCount: Int,
        val unitAttemptSeq: Int,
        val backoffDelayMs: Long,
        val chainStartedAtMs: Long,
    )

    /**
     * Mutable per-unit record; a re-registered ad gets a new UnitState, and code holding the old
     * one detects this by identity through unitFor.
     */
    private inner class UnitState(val ad: IWildFullScreenAd) {
        val adUnitId: String get() = ad.adUnitConfig.adUnitId
        /**
         * Fixed when the record is built, so a changed bid-floor setting takes effect only through
         * onUnitRegistered.
         */
        val track: NeftaTrack =
            if (ad.adUnitConfig.isEnabledWithBidFloor) NeftaTrack.OPTIMIZED else NeftaTrack.BACKFILL
        var state: State = State.IDLE
        var retryCount: Int = 0
        var floorRetryCount: Int = 0
        var lastRetryDelayMs: Long = 0L
        /**
         * Non-null while the last attempt or skip failed; snapshots report an IDLE unit with an
         * error as FAILED.
         */
        var lastErrorCode: String? = null
        /**
         * When above zero it replaces the plan's base delay in scheduleRetryLocked.
         */
        var providerRetryDelayMs: Long = 0L
        var retryJob: Job? = null

        /** The first-response timeout released this unit's track while its
          * load is still outstanding; it no longer blocks other loads on its
          * track. */
        var hung: Boolean = false

        /** A show was refused while this unit was loading; the unit is backed
          * off once that load succeeds. */
        var creativeBlockPending: Boolean = false

        /** This unit's attempt ordinal; never reset. */
        var attemptSeq: Int = 0

        /** The retry delay reported with the next attempt. */
        var pendingBackoffMs: Long = 0L

        /** When this unit's current retry chain started; cleared on success. */
        var chainStartedAtMs: Long? = null
    }

    /** An optimized attempt was skipped for a missing insight. */
    private var optimizedAttemptSkipped: Boolean = false

    /**
     * Copy-on-write so snapshots() and the backfill check in runAttempt can iterate without the
     * lock while replacement swaps entries.
     */
    private val units = CopyOnWriteArrayList(ads.map { UnitState(it) })

    /**
     * Set by any optimized outcome or by the release timer, and never cleared; once true,
     * optimized units no longer wait on the leader.
     */
    private var firstOptimizedResponseReceived = false
    /**
     * One-shot: after the release timer fires the response flag is already true, so it never needs
     * re-arming.
     */
    private var releaseTimerArmed = false
    /**
     * Stays true once the backfill delay has run, so the delay applies only once per coordinator.
     */
    private var backfillDelayElapsed = false
    private var backfillDelayArmed = false
    /**
     * Absolute clock time before which no optimized load may start; zero means no cooldown.
     */
    private var cooldownUntilMs = 0L
    private var cooldownReleaseArmed = false

    /** The optimized unit whose response the other optimized units wait for. */
    private var firstOptimizedUnit: UnitState? = null

    init {
        // With no floor-carrying unit, backfill never waits for an optimized response, because
        // tryStartLocked checks for optimized units first.
        if (units.none { it.track == NeftaTrack.OPTIMIZED }) {
            WildLogger.log(
                "[Load] Nefta optimizes this session but no ad unit can carry a floor " +
                    "ad_type=$adType units=${units.size}", LogLevel.WARNING,
            )
        }
    }

    // --- load-chain seam -----------------------------------------------------

    override fun onTrigger(trigger: LoadTrigger) = synchronized(lock) {
        // A ready unit whose ad was consumed elsewhere is returned to IDLE before the start pass,
        // so it can be offered.
        reconcileReadyLocked()
        if (canLoad()) startIdleUnitsLocked(trigger)
    }

    override suspend fun requestUnit(adUnitId: String, trigger: LoadTrigger) {
        synchronized(lock) {
            // A reload after a creative block backs the unit off instead of starting it.
            if (trigger == LoadTrigger.RELOAD_AFTER_CREATIVE_BLOCK) {
                // The backoff path replaces the start entirely, so a creative-block reload never
                // starts a load directly.
                unitFor(adUnitId)?.let(::onCreativeBlockedLocked)
                return
            }
            reconcileReadyLocked()
            // An unknown id is ignored; tryStartLocked still applies all track gates to this
            // single unit.
            unitFor(adUnitId)?.let { tryStartLocked(it, trigger) }
        }
    }

    override fun onShowRefused(adUnitId: String) {
        synchronized(lock) {
            // Same handling as a creative-block reload request: back off now, or after the running
            // load succeeds.
            unitFor(adUnitId)?.let(::onCreativeBlockedLocked)
        }
    }

    /**
     * A refused show backs the unit off; while the unit is loading, the
     * back-off waits for that load to finish.
     */
    private fun onCreativeBlockedLocked(unit: UnitState) {
        if (unit.state == State.LOADING) {
            // Consumed by runAttempt after the outcome; a new load started later clears it.
            unit.creativeBlockPending = true
            return
        }
        backOffAfterCreativeBlockLocked(unit)
    }

    private fun backOffAfterCreativeBlockLocked(unit: UnitState) {
        // A unit already waiting to retry or holding a ready ad is left alone.
        if (unit.state != State.RETRY_WAIT && !unit.ad.isReady) {
            // Clearing provider pacing makes the creative-block retry wait the plan's base delay.
            unit.providerRetryDelayMs = 0L
            scheduleRetryLocked(unit, trigger = LoadTrigger.RELOAD_AFTER_CREATIVE_BLOCK)
        }
    }

    override fun onAdShowFinished(adUnitId: String, trigger: LoadTrigger) = synchronized(lock) {
        val finished = unitFor(adUnitId)
        // The shown unit is freed and offered first.
        if (finished != null && finished.state == State.READY) finished.state = State.IDLE
        // Passing the finished unit as first means it is tried before the others, ahead of units
        // on the same track.
        if (canLoad()) startIdleUnitsLocked(trigger, first = finished)
    }

    override fun onUnitRegistered(ad: IWildFullScreenAd) {
        synchronized(lock) {
            val replacement = UnitState(ad)
            // Cancel the superseded ads' pending retries…
            units.filter { it.adUnitId == replacement.adUnitId }.forEach { old ->
                old.retryJob?.cancel()
                // The leader role passes to the replacement only when it sits on the optimized
                // track; otherwise it is cleared and the next optimized start takes it.
                if (firstOptimizedUnit === old) {
                    // The replacement takes over only if it is on the optimized track.
                    firstOptimizedUnit = replacement.takeIf { it.track == NeftaTrack.OPTIMIZED }
                }
            }
            // …and replace them by ad-unit id.
            units.removeIf { it.adUnitId == ad.adUnitConfig.adUnitId }
            // The old record's in-flight attempt stops at its next identity check, and its LOADING
            // state no longer counts toward trackBusy.
            units.add(replacement)
        }
    }

    override fun onStop() = Unit

    /**
     * Read without the lock, so the values can mix fields from before and after a concurrent
     * update.
     */
    override fun snapshots(): List<AdUnitLoadStateSnapshot> = units.map {
        AdUnitLoadStateSnapshot(
            adUnitId = it.adUnitId,
            adType = it.ad.adType,
            state = when (it.state) {
                State.IDLE -> if (it.lastErrorCode != null) AdUnitLoadStateSnapshot.State.FAILED
                else AdUnitLoadStateSnapshot.State.IDLE
                State.LOADING -> AdUnitLoadStateSnapshot.State.LOADING
                State.READY -> AdUnitLoadStateSnapshot.State.READY
                State.RETRY_WAIT -> AdUnitLoadStateSnapshot.State.RETRYING
            },
            retryCount = it.retryCount,
            floorRetryCount = it.floorRetryCount,
            lastRetryDelayMs = it.lastRetryDelayMs.takeIf { delay -> delay > 0L },
            lastErrorCode = it.lastErrorCode,
            lastMediationResultCode = it.ad.lastLoadError?.mediationCode,
            bidFloor = it.ad.currentBidFloor,
            eCpmFloor = it.ad.adInfo?.ecpm,
            enabledWithBidFloor = it.ad.adUnitConfig.isEnabledWithBidFloor,
            autoRetriesDisabled = it.ad.autoRetriesDisabled,
            b2bLoadDisabled = it.ad.b2bLoadDisabled,
            isReady = it.ad.isReady,
        )
    }

    // --- scheduling (under lock) --------------------------------------------

    /**
     * Arms the one-shot timer that releases the held units if the first
     * optimized response never arrives.
     */
    private fun armFirstResponseReleaseLocked() {
        if (releaseTimerArmed) return
        // The SDK's per-ad-type timeout wins when positive; otherwise the plan's release timeout
        // is used; a non-positive result arms nothing, and held units then wait for a real
        // response.
        val timeoutMs = firstResponseTimeoutMs()
        if (timeoutMs <= 0L) return
        releaseTimerArmed = true
        schedule(timeoutMs) {
            if (!firstOptimizedResponseReceived) {
                WildLogger.log(
                    "[Load] Nefta first optimized response still pending, " +
                        "releasing the held tracks ad_type=$adType timeout_ms=$timeoutMs",
                    LogLevel.WARNING,
                )
                // Marking the response as received lets every held optimized unit and any
                // negative-delay backfill unit start on the next pass.
                firstOptimizedResponseReceived = true
                // Optimized loads still in flight no longer block their track.
                units.forEach { unit ->
                    if (unit.track == NeftaTrack.OPTIMIZED && unit.state == State.LOADING) {
                        // Hung loads are ignored by trackBusy, so a new optimized load can start
                        // beside them; the flag clears when their outcome arrives.
                        unit.hung = true
                    }
                }
                if (canLoad()) startIdleUnitsLocked(LoadTrigger.NEFTA_TRACK_RELEASED)
            }
        }
    }

    private fun armBackfillDelayLocked(delayMs: Long) {
        if (backfillDelayArmed) return
        backfillDelayArmed = true
        // Fires once; backfill units skipped by the delay start on this pass.
        schedule(delayMs) {
            backfillDelayElapsed = true
            if (canLoad()) startIdleUnitsLocked(LoadTrigger.NEFTA_TRACK_RELEASED)
        }
    }

    /**
     * Tries to start every idle unit, [first] ahead of the others.
     */
    private fun startIdleUnitsLocked(trigger: LoadTrigger, first: UnitState? = null) {
        // Order matters because each start makes its track busy, so normally only the first
        // eligible unit per track starts in one pass.
        val ordered = buildList {
            first?.let(::add)
            units.filterNot { it === first }.forEach(::add)
        }
        // The IDLE filter runs before any start; tryStartLocked rechecks the state of each unit.
        ordered.filter { it.state == State.IDLE }.forEach { tryStartLocked(it, trigger) }
    }

    private fun tryStartLocked(unit: UnitState, trigger: LoadTrigger): Boolean {
        // A stale record whose id now maps to a replacement never starts.
        if (unitFor(unit.adUnitId) !== unit) return false
        if (unit.state != State.IDLE || !canLoad()) return false
        // An ad that is already loaded is marked READY without a load, so it is not reloaded.
        if (unit.ad.isReady) {
            unit.state = State.READY
            return false
        }
        if (!unit.ad.canLoad) return false

        // Memory guard: skip and retry with backoff.
        if (callbacks.isMemoryLimited()) {
            // The memory skip is counted like a failure: the retry count rises and the exponential
            // memory backoff applies.
            val skip = AdError.MemoryLimitReached()
            callbacks.reportSkip(unit.adUnitId, skip, unit.retryCount)
            unit.lastErrorCode = skip.errorCode()
            unit.retryCount++
            unit.providerRetryDelayMs = 0L
            scheduleRetryLocked(unit, memorySkip = true)
            return false
        }

        // Excludes the unit itself and hung loads; only LOADING units on the same track block.
        val trackBusy = units.any {
            it !== unit && it.track == unit.track && it.state == State.LOADING && !it.hung
        }
        when (unit.track) {
            NeftaTrack.OPTIMIZED -> {
                val first = firstOptimizedUnit
                // Only the leader may load before the first response; the others report
                // FirstResponsePending and rely on the backstop timer or the leader's outcome.
                if (first != null && first !== unit && !firstOptimizedResponseReceived) {
                    // Until the first optimized response arrives the other
                    // optimized units wait; a backstop timer releases them.
                    callbacks.reportSkip(unit.adUnitId, AdError.FirstResponsePending(), unit.retryCount)
                    armFirstResponseReleaseLocked()
                    return false
                }
                // One optimized load at a time, unless the other one is hung.
                if (trackBusy) return false
                // Example: a cooldown ending at 13000 checked at 11500 leaves 1500, so a release
                // timer of 1500 ms is armed and the unit stays IDLE.
                val remainingMs = cooldownUntilMs - clock.nowMs()
                if (remainingMs > 0L) {
                    emit(unit, "cooldown-wait", "remaining_ms=$remainingMs trigger=${trigger.value}")
                    armCooldownReleaseLocked(remainingMs)
                    return false
                }
                // The first optimized unit to pass every gate becomes the leader the others wait
                // behind.
                if (firstOptimizedUnit == null) firstOptimizedUnit = unit
            }
            NeftaTrack.BACKFILL -> {
                // Without floor-enabled ids there is no first response to wait behind.
                val hasOptimized = units.any { it.track == NeftaTrack.OPTIMIZED }
                if (!firstOptimizedResponseReceived && hasOptimized) {
                    val delayMs = backfillTrackDelayMs()
                    // The hold ends once an optimized attempt is skipped for a missing insight;
                    // the delay then counts as zero and backfill proceeds.
                    if (delayMs < 0L && !optimizedAttemptSkipped) {
                        // A negative delay holds backfill until the first
                        // optimized response or a skipped optimized attempt.
                        callbacks.reportSkip(
                            unit.adUnitId,
                            AdError.FirstResponsePending(),
                            unit.retryCount,
                        )
                        armFirstResponseReleaseLocked()
                        return false
                    }
                    // A delay of zero, or one already elapsed, falls through to the busy check; a
                    // positive delay arms its one timer and keeps the unit IDLE.
                    if (delayMs > 0L && !backfillDelayElapsed) {
                        emit(unit, "backfill-delay", "delay_ms=$delayMs trigger=${trigger.value}")
                        armBackfillDelayLocked(delayMs)
                        return false
                    }
                }
                if (trackBusy) return false
            }
        }

        // Marked before launching, so a concurrent pass under the lock already sees this track as
        // busy.
        unit.state = State.LOADING
        // A fresh load supersedes a refusal that arrived before it.
        unit.creativeBlockPending = false
        // The backoff this attempt waited is reported once.
        val backoffDelayMs = unit.pendingBackoffMs
        unit.pendingBackoffMs = 0L
        // Post-increment: a unit's first attempt reports ordinal 0.
        val unitAttemptSeq = unit.attemptSeq++
        val retryCount = unit.retryCount
        // Set at the chain's first request and cleared on success.
        val chainStartedAtMs = unit.chainStartedAtMs ?: clock.nowMs().also {
            unit.chainStartedAtMs = it
        }
        emit(unit, "loading", "trigger=${trigger.value} track=${unit.track.value} retry=$retryCount")
        // The attempt runs outside the lock; every later state change re-enters it and rechecks
        // that the unit is still current.
        scope.launch {
            runAttempt(unit, trigger, retryCount, unitAttemptSeq, backoffDelayMs, chainStartedAtMs)
        }
        return true
    }

    /**
     * Keeps the insight separate from its outcome, since a null insight can mean either a timeout
     * or no insight.
     */
    private class InsightAnswer(
        val insight: NeftaInsight?,
        val result: NeftaInsightResult,
        val latencyMs: Long,
    )

    /**
     * One load attempt: optimized units first await the Nefta insight for
     * their floor, then the load runs and its outcome is recorded under the
     * lock. The attempt stops whenever its unit has been replaced.
     */
    private suspend fun runAttempt(
        unit: UnitState,
        trigger: LoadTrigger,
        retryCount: Int,
        unitAttemptSeq: Int,
        backoffDelayMs: Long,
        chainStartedAtMs: Long,
    ) {
        synchronized(lock) {
            // The unit may have been replaced between the launch and this point; the attempt is
            // then dropped without touching state.
            if (unitFor(unit.adUnitId) !== unit) return
        }
        val track = unit.track

        var floor: Double? = null
        var floorSource = NeftaFloorSource.NONE
        var insightResult: NeftaInsightResult? = null
        var insightLatencyMs: Long? = null
        var providerRetryDelayMs = 0L

        if (track == NeftaTrack.OPTIMIZED) {
            val answer = awaitInsight(unit)
            val insight = answer.insight
            insightResult = answer.result
            insightLatencyMs = answer.latencyMs
            // An unpriced insight carries no floor.
            floor = if (insight != null && insight.priced) insight.floorPrice else null
            floorSource = when {
                // FALLBACK covers both a timeout and an empty answer.
                insight == null -> NeftaFloorSource.FALLBACK
                insight.priced -> NeftaFloorSource.NEFTA
                else -> NeftaFloorSource.NEFTA_UNPRICED
            }
            val proceed = synchronized(lock) {
                if (unitFor(unit.adUnitId) !== unit) return
                val canLoad = canLoad()
                if (!canLoad) {
                    // Loading stopped while the insight was awaited: release the unit.
                    unit.state = State.IDLE
                    unit.hung = false
                    if (!firstOptimizedResponseReceived && firstOptimizedUnit === unit) {
                        firstOptimizedUnit = null
                    }
                }
                canLoad
            }
            if (!proceed) return
            // Read before the skip or the load, so a skipped insight retries at the provider's
            // pace.
            providerRetryDelayMs = this.providerRetryDelayMs(unit.adUnitId)
            // Without an insight the optimized unit is skipped and retried when
            // backfill units can serve meanwhile.
            if (insight == null && units.any { it.track == NeftaTrack.BACKFILL }) {
                val skip = AdError.InsightMissing()
                synchronized(lock) {
                    if (unitFor(unit.adUnitId) !== unit) return
                    callbacks.reportSkip(unit.adUnitId, skip, retryCount)
                    unit.hung = false
                    unit.lastErrorCode = skip.errorCode()
                    unit.retryCount++
                    unit.providerRetryDelayMs = providerRetryDelayMs
                    // Releases backfill units held by a negative backfill delay on later passes.
                    optimizedAttemptSkipped = true
                    scheduleRetryLocked(unit)
                    // The skip frees the optimized track, so other idle units are offered at once.
                    if (canLoad()) startIdleUnitsLocked(LoadTrigger.NEFTA_SLOT_RELEASED)
                }
                return
            }
            synchronized(lock) {
                if (unitFor(unit.adUnitId) !== unit) return
                try {
                    // Reports with a floor for NEFTA and NEFTA_UNPRICED sources, even though an
                    // unpriced insight sets no floor.
                    plan.sdk.onLoadPriced(unit.adUnitId, byInsight = floorSource != NeftaFloorSource.FALLBACK)
                } catch (e: Throwable) {
                    WildLogger.log("[Load] Nefta load pricing report threw ad_type=$adType", LogLevel.ERROR, e)
                }
            }
        }

        val floorRetryCount = synchronized(lock) {
            if (unitFor(unit.adUnitId) !== unit) return
            // Read under the lock because a failure of another attempt for this unit may update
            // it.
            unit.floorRetryCount
        }
        val attempt = TrackLoad(
            ad = unit.ad,
            trigger = trigger,
            track = track,
            floor = floor,
            floorSource = floorSource,
            floorRetryCount = floorRetryCount,
            insightResult = insightResult,
            insightLatencyMs = insightLatencyMs,
            retryCount = retryCount,
            unitAttemptSeq = unitAttemptSeq,
            backoffDelayMs = backoffDelayMs,
            chainStartedAtMs = chainStartedAtMs,
        )
        /**
         * Runs without the lock, so triggers and timers can proceed while the load is outstanding.
         */
        val outcome = callbacks.performLoad(attempt)

        synchronized(lock) {
            if (unitFor(unit.adUnitId) !== unit) return
            // A failed backfill load retries at the provider's current pace.
            if (outcome.hasFailure && track == NeftaTrack.BACKFILL) {
                // Backfill pacing is read after the failure, so it reflects the failed load; an
                // optimized failure keeps the value read before loading.
                providerRetryDelayMs = this.providerRetryDelayMs(unit.adUnitId)
            }
            // Any optimized outcome, success or failure, releases the units held behind the
            // leader.
            if (track == NeftaTrack.OPTIMIZED) firstOptimizedResponseReceived = true
            unit.hung = false
            val error = outcome.errorCode.takeIf { outcome.hasFailure }
            unit.lastErrorCode = error
            if (outcome.hasFailure) {
                unit.retryCount++
                if (floorSource == NeftaFloorSource.FALLBACK) unit.floorRetryCount++
                unit.providerRetryDelayMs = providerRetryDelayMs
                scheduleRetryLocked(unit)
            } else {
                // Success ends the retry chain, so the counters and the chain start reset and the
                // next failure begins a new chain.
                unit.state = State.READY
                unit.retryCount = 0
                unit.floorRetryCount = 0
                unit.chainStartedAtMs = null
                emit(unit, "ready")
            }
            // A show refused during this load backs off the freshly loaded unit.
            val creativeBlockPending = unit.creativeBlockPending
            unit.creativeBlockPending = false
            // After a failed load the retry is already scheduled, so a pending refusal is dropped
            // rather than applied.
            if (creativeBlockPending && !outcome.hasFailure) backOffAfterCreativeBlockLocked(unit)
            // Every optimized outcome opens the global cooldown before the next start pass.
            if (track == NeftaTrack.OPTIMIZED) openCooldownLocked()
            if (canLoad()) startIdleUnitsLocked(LoadTrigger.NEFTA_SLOT_RELEASED)
        }
    }

    private fun openCooldownLocked() {
        val cooldownMs = try {
            // Negative SDK values become zero, and zero leaves any existing cooldown untouched.
            plan.sdk.globalTrackCooldownMs.coerceAtLeast(0L)
        } catch (e: Throwable) {
            WildLogger.log("[Load] Nefta track cooldown threw ad_type=$adType", LogLevel.ERROR, e)
            0L
        }
        if (cooldownMs == 0L) return
        // Example: with a cooldown ending at 12000 and a 3000 ms cooldown opened at 10000, the end
        // moves to 13000; a shorter new cooldown never shortens it.
        cooldownUntilMs = maxOf(cooldownUntilMs, clock.nowMs() + cooldownMs)
    }

    private fun armCooldownReleaseLocked(delayMs: Long) {
        if (cooldownReleaseArmed) return
        cooldownReleaseArmed = true
        schedule(delayMs) {
            // Cleared before the start pass so a cooldown opened by the next optimized load can
            // arm its own release.
            cooldownReleaseArmed = false
            if (canLoad()) startIdleUnitsLocked(LoadTrigger.NEFTA_TRACK_COOLDOWN)
        }
    }

    private suspend fun awaitInsight(unit: UnitState): InsightAnswer {
        val requestStartedAtMs = clock.nowMs()
        // null means the request timed out; a null insight inside means no insight.
        val answered = withTimeoutOrNull(plan.insightTimeoutMs.coerceAtLeast(1L)) {
            suspendCancellableCoroutine<Result<NeftaInsight?>> { continuation ->
                synchronized(lock) {
                    if (unitFor(unit.adUnitId) !== unit) {
                        // A replaced unit resolves at once with no insight and sends no request.
                        continuation.resume(Result.success(null))
                    } else {
                        try {
                            // The isActive check makes a callback arriving after the timeout, or a
                            // second callback, a no-op.
                            plan.sdk.requestInsight(adType, unit.adUnitId) { insight ->
                                if (continuation.isActive) continuation.resume(Result.success(insight))
                            }
                        } catch (e: Throwable) {
                            WildLogger.log("[Load] Nefta insight request threw ad_type=$adType", LogLevel.ERROR, e)
                            // A throwing request is treated as an answer without an insight, not
                            // as a timeout.
                            if (continuation.isActive) continuation.resume(Result.success(null))
                        }
                    }
                }
            }
        }
        // Covers the full wait, so a timeout reports roughly the timeout value.
        val latencyMs = clock.nowMs() - requestStartedAtMs
        val insight = answered?.getOrNull()
        val result = when {
            answered == null -> NeftaInsightResult.TIMEOUT
            insight == null -> NeftaInsightResult.NO_INSIGHT
            insight.priced -> NeftaInsightResult.PRICED
            else -> NeftaInsightResult.UNPRICED
        }
        return InsightAnswer(insight, result, latencyMs)
    }

    /** The provider's retry delay for the unit; 0 when it is unavailable. */
    private fun providerRetryDelayMs(adUnitId: String): Long = try {
        // Negative SDK values become zero, which means no provider pacing.
        plan.sdk.retryDelayMs(adUnitId).coerceAtLeast(0L)
    } catch (e: Throwable) {
        WildLogger.log("[Load] Nefta retry delay threw ad_type=$adType", LogLevel.ERROR, e)
        0L
    }

    private fun backfillTrackDelayMs(): Long = try {
        // Not clamped: the sign matters, with a negative value holding backfill until an optimized
        // response or skip.
        plan.sdk.backfillTrackDelayMs
    } catch (e: Throwable) {
        WildLogger.log("[Load] Nefta backfill delay threw ad_type=$adType", LogLevel.ERROR, e)
        0L
    }

    private fun firstResponseTimeoutMs(): Long {
        val timeoutMs = try {
            plan.sdk.firstResponseTimeoutMs(adType)
        } catch (e: Throwable) {
            WildLogger.log("[Load] Nefta first response timeout threw ad_type=$adType", LogLevel.ERROR, e)
            0L
        }
        // Zero, negative or failing SDK values fall back to the plan's release timeout.
        return timeoutMs.takeIf { it > 0L } ?: plan.trackReleaseTimeoutMs
    }

    private fun scheduleRetryLocked(
        unit: UnitState,
        memorySkip: Boolean = false,
        trigger: LoadTrigger = LoadTrigger.RETRY_AFTER_FAILURE,
    ) {
        // The base delay is at least 100 ms.
        val base = plan.retryDelayMs.coerceAtLeast(MIN_RETRY_DELAY_MS)
        val delay = when {
            // Provider pacing wins; a memory skip doubles the base delay per
            // retry, capped.
            unit.providerRetryDelayMs > 0L -> unit.providerRetryDelayMs
            !memorySkip -> base
            else -> {
                // Example: with a 1000 ms base, retryCount 1 waits 1000, 3 waits 4000, and 7 or
                // more would wait 64000, capped to 60000.
                val attempt = unit.retryCount - 1
                val uncappedDelayMs = base shl minOf(attempt, 6)
                uncappedDelayMs.coerceAtMost(MAX_MEMORY_SKIP_DELAY_MS)
            }
        }
        // RETRY_WAIT keeps the unit out of every start pass until its timer returns it to IDLE.
        unit.state = State.RETRY_WAIT
        unit.lastRetryDelayMs = delay
        // Reported as the backoff of the next attempt (see tryStartLocked).
        unit.pendingBackoffMs = delay
        emit(
            unit,
            "retry-scheduled",
            "in ${delay}ms retry=${unit.retryCount} error=${unit.lastErrorCode ?: "-"}" +
                if (unit.providerRetryDelayMs > 0L) " provider_paced=true" else "",
        )
        // Only one retry timer is pending per unit; a newer schedule replaces the earlier one.
        unit.retryJob?.cancel()
        unit.retryJob = schedule(delay) {
            // A replaced unit does not restart.
            if (unitFor(unit.adUnitId) === unit && unit.state == State.RETRY_WAIT) {
                unit.state = State.IDLE
                // Uses the retry's trigger directly, so a creative-block retry does not re-enter
                // the backoff path in requestUnit.
                if (canLoad()) tryStartLocked(unit, trigger)
            }
        }
    }

    /**
     * A READY unit whose ad can load but is no longer ready goes back to idle.
     */
    private fun reconcileReadyLocked() {
        // Units whose ad cannot load keep READY even when their ad is no longer ready.
        units.filter { it.state == State.READY && it.ad.canLoad && !it.ad.isReady }.forEach {
            it.state = State.IDLE
        }
    }

    /**
     * The global gate: nothing starts while the controller is stopped or any ad is on screen.
     */
    private fun canLoad(): Boolean = !callbacks.isControllerStopped() && !callbacks.isAnyAdOnScreen()

    /**
     * Returns the registered record for the id; the identity checks above compare against it.
     */
    private fun unitFor(adUnitId: String): UnitState? = units.firstOrNull { it.adUnitId == adUnitId }

    /** A finite, non-negative floor price. */
    private val NeftaInsight.priced: Boolean
        get() = abs(floorPrice) <= Double.MAX_VALUE && floorPrice >= 0.0

    /**
     * Every timer body runs under the lock after its delay, and the returned Job lets retries be
     * cancelled.
     */
    private fun schedule(delayMs: Long, block: () -> Unit): Job = scope.launch {
        delay(delayMs)
        synchronized(lock) { block() }
    }

    /**
     * Passes transitions to the listener; by default it is LoadEventListener.NONE.
     */
    private fun emit(unit: UnitState, transition: String, detail: String = "") =
        loadEventListener.onLoadEvent(LoadEvent(adType, unit.adUnitId, transition, detail))

    // ------------------------------------------------------------------------

    internal interface Callbacks {
        fun isAnyAdOnScreen(): Boolean

        fun isControllerStopped(): Boolean

        // Checked before each start; a true result turns the start into a memory skip with
        // backoff.
        fun isMemoryLimited(): Boolean

        /** Performs one load attempt. */
        suspend fun performLoad(load: TrackLoad): LoadOutcome

        /** Reports a load this coordinator skipped. */
        fun reportSkip(adUnitId: String, error: AdError, retryCount: Int)
    }

    private companion object {
        /** Cap of the memory-skip backoff. */
        const val MAX_MEMORY_SKIP_DELAY_MS = 60_000L
        /** Floor of the retry delay. */
        const val MIN_RETRY_DELAY_MS = 100L
    }
}
