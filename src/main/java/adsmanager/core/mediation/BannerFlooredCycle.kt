/*
 * Runs a repeating cycle for a banner's secondary floored unit. A paid main impression or the
 * retry timer schedules one countdown, which calls tryLoad. tryLoad asks the calculator for a
 * floor and starts the floored load; the host then reports back through onFlooredLoaded or
 * onFlooredLoadFailed, which start the display countdown or re-arm the retry timer. Every ending
 * goes through endCover, which re-arms the timer, so the cycle loops while canRun holds. reset and
 * onHostAvailable pause the cycle and later resume it.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdError
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.BannerBidFloorConfig
import adsmanager.core.debug.BannerBidFloorDebugSnapshot
import adsmanager.core.debug.BannerFlooredAttempt
import adsmanager.core.internal.BannerBidFloor
import adsmanager.core.internal.BannerBidFloorCalculator
import adsmanager.core.utils.WildLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The banner's dynamic bid floor cycle. After a paid main impression or on the retry timer it
 * loads the floored unit at the floor from [calculator], keeps it as a cover for the configured
 * display time, and ends the cover early when a main creative is displayed under it, the floored
 * creative is blocked, or a main load needs the slot.
 *
 * Countdowns run on [scope] and switch to [Dispatchers.Main] before touching the cycle's state.
 */
internal class BannerFlooredCycle(
    /** The banner whose floored unit this cycle loads and drops. */
    private val ad: IWildBannerAd,
    private val calculator: BannerBidFloorCalculator,
    /** Read on every use, so config changes apply to the next read. */
    private val config: () -> BannerBidFloorConfig,
    /** Why the host can't take a floored load right now, or `null`. */
    private val hostBlocker: () -> String?,
    private val scope: CoroutineScope,
    private val placementId: String,
    private val events: Events,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Called synchronously from the cycle's own methods; floorParams is empty when no floor was
    // recorded for the try.
    interface Events {
        /** The floored unit loaded and is shown as the cover. */
        fun onFlooredShown(adInfo: WildAdInfo, floorParams: Map<String, String>)

        /** A visible cover ended. */
        fun onCoverEnded()

        /** A floored try got no ad. */
        fun onFlooredLoadFailed(error: AdError, floorParams: Map<String, String>)
    }

    /** What scheduled the pending floored-unit try. */
    enum class Trigger { IMPRESSION, TIMER }

    // Replaced whole through copy, so reading state once into a local gives one consistent set of
    // values.
    private data class State(
        /** Which trigger currently has a countdown running; `null` = none. */
        val scheduled: Trigger? = null,
        /** Clock time the running countdown fires at. */
        val nextTryAtMillis: Long? = null,
        /** Consecutive floored no-fills, passed to the calculator; kept across [reset]. */
        val retryCount: Int = 0,
        /** The in-flight or showing cover load's floor (null otherwise). */
        val floor: BannerBidFloor? = null,
        /** The visible cover start time (the display countdown's anchor). */
        val shownAtMillis: Long? = null,
        /** The latest floored-unit try outcome. */
        val lastAttempt: BannerFlooredAttempt? = null,
    )

    // Countdown coroutines write it only after switching to Dispatchers.Main.
    @Volatile
    private var state = State()
    // The display countdown; at most one runs, because each new cover cancels the previous one.
    private var coverJob: Job? = null
    // The single pending-try countdown; scheduleTry cancels whatever was here before launching.
    private var nextTryJob: Job? = null
    /** Whether [onHostAvailable] should re-arm the retry timer a [reset] cut off. */
    private var retryOnResume = false

    // Recomputed on every read, so disabling the config stops new timers from being armed.
    private val canRun get() = config().enabled && ad.hasFlooredUnit

    /**
     * A main impression was paid: schedules an impression-triggered try after the attempt delay,
     * unless the floored unit is in use, an impression try is already scheduled, or the pending
     * try fires sooner than that delay.
     */
    fun onMainImpressionPaid() {
        // An impression try already scheduled is not pushed back by further paid impressions.
        if (!canRun || ad.flooredUnitState != FlooredUnitState.NONE || state.scheduled == Trigger.IMPRESSION) return
        val delaySeconds = config().attemptDelaySeconds.coerceAtLeast(0)
        val pending = state.nextTryAtMillis
        // With a 5 s delay, a timer try pending at now+30 s is replaced (30 > 5), but one pending
        // at now+3 s is kept.
        if (pending == null || pending > clock() + delaySeconds * 1000L) {
            scheduleTry(Trigger.IMPRESSION, delaySeconds)
        }
    }

    /** A main creative was displayed; under a showing cover that ends the cover. */
    fun onMainCreativeDisplayed() {
        // A cover that is still loading is not ended by a main creative.
        if (ad.flooredUnitState != FlooredUnitState.SHOWING) return
        WildLogger.log("[Banner] main impression under the floored cover placement=$placementId", LogLevel.DEBUG)
        endCover(releasePendingLoad = true)
    }

    /**
     * The floored unit loaded: resets the no-fill count, reports it shown and ends the cover
     * after the display time.
     */
    fun onFlooredLoaded(adInfo: WildAdInfo) {
        // Built before retryCount is zeroed, so the analytics carry the no-fill count that led to
        // this fill.
        val params = analyticsParams(adInfo.adUnitId)
        val now = clock()
        calculator.onFlooredUnitFilled()
        state = state.copy(
            retryCount = 0,
            lastAttempt = BannerFlooredAttempt(filled = true, bidFloor = state.floor?.bidFloor ?: 0.0, atMillis = now),
            shownAtMillis = now,
        )
        events.onFlooredShown(adInfo, params)
        val displaySeconds = config().displaySeconds.coerceAtLeast(0)
        coverJob?.cancel()
        coverJob = scope.launch {
            // For example, displaySeconds 30 waits 30000 ms.
            delay(displaySeconds * 1000L)
            withContext(Dispatchers.Main) {
                // Cleared first so that the armRetryTimer run by endCover never cancels this
                // running coroutine.
                coverJob = null
                // Ends the cover only if it is still showing when the countdown fires.
                if (ad.flooredUnitState == FlooredUnitState.SHOWING) endCover(releasePendingLoad = true)
            }
        }
    }

    /** The floored unit failed: counts the no-fill, clears the floor and re-arms the retry timer. */
    fun onFlooredLoadFailed(error: AdError, bidFloor: Double) {
        // Built before floor is cleared, so the params describe the failed try's floor.
        val params = analyticsParams(ad.flooredAdUnitId.orEmpty())
        state = state.copy(
            retryCount = state.retryCount + 1,
            lastAttempt = BannerFlooredAttempt(filled = false, bidFloor = bidFloor, atMillis = clock()),
            floor = null,
        )
        events.onFlooredLoadFailed(error, params)
        // Schedules a try only when retryTimeoutSeconds > 0 and canRun holds.
        armRetryTimer()
    }

    /** The floored creative was blocked: ends the cover. */
    fun onFlooredCreativeBlocked() {
        // Covers both a loading and a showing floored unit.
        if (ad.flooredUnitState != FlooredUnitState.NONE) endCover(releasePendingLoad = true)
    }

    /** A main load needs the slot: ends any floored unit in place. */
    fun releaseSlotForMainLoad() {
        // This is the only ending that passes false to dropFlooredUnit.
        if (ad.flooredUnitState != FlooredUnitState.NONE) endCover(releasePendingLoad = false)
    }

    /**
     * Cancels the pending try and the cover timer, drops the floored unit and ends a showing
     * cover. With [resumeRetry], a cut-off countdown or floored unit is remembered so
     * [onHostAvailable] re-arms the retry timer.
     */
    fun reset(resumeRetry: Boolean = false) {
        // Captured before the unit is dropped, so the cover-ended event can still fire afterwards.
        val flooredState = ad.flooredUnitState
        // A remembered resume survives repeated resets while resumeRetry stays true; resumeRetry
        // false always clears it. Example: nothing scheduled, unit NONE, nothing remembered gives
        // false.
        retryOnResume = resumeRetry && (retryOnResume || state.scheduled != null || flooredState != FlooredUnitState.NONE)
        nextTryJob?.cancel()
        nextTryJob = null
        coverJob?.cancel()
        coverJob = null
        if (flooredState != FlooredUnitState.NONE) ad.dropFlooredUnit()
        // retryCount and lastAttempt are kept, so the no-fill streak continues after a resume.
        state = state.copy(scheduled = null, nextTryAtMillis = null, floor = null, shownAtMillis = null)
        // A showing cover ends like any other.
        if (flooredState == FlooredUnitState.SHOWING) events.onCoverEnded()
    }

    /**
     * The host is available again: re-arms the retry timer remembered by [reset] once nothing
     * blocks a try. When [fullScreenDismissed], a full-screen blocker still reported does not hold
     * it back.
     */
    fun onHostAvailable(fullScreenDismissed: Boolean = false) {
        if (retryOnResume) {
            val blocker = tryBlocker()
            // && binds tighter than ||: the timer re-arms when nothing blocks, or when only the
            // full-screen blocker remains and fullScreenDismissed is set. Any other blocker keeps
            // the resume remembered for the next call.
            if (blocker == null || fullScreenDismissed && blocker == FULL_SCREEN_BLOCKER) {
                retryOnResume = false
                // retryOnResume is already cleared, even if armRetryTimer then schedules nothing.
                armRetryTimer()
            }
        }
    }

    /** The state for the debug screen's dynamic-floor block. */
    fun snapshot(): BannerBidFloorDebugSnapshot {
        // Read once so every field below comes from the same State.
        val current = state
        val cfg = config()
        val flooredState = ad.flooredUnitState
        val now = clock()
        // remainingSeconds truncates the elapsed time: 30 s display, shown 12.5 s ago → 30 − 12 =
        // 18. nextTryRemainingSeconds rounds up: 2001 ms left → 3.
        return BannerBidFloorDebugSnapshot(
            enabled = cfg.enabled,
            flooredAdUnitId = ad.flooredAdUnitId.orEmpty(),
            hasFlooredUnit = ad.hasFlooredUnit,
            phase = when {
                flooredState == FlooredUnitState.SHOWING -> "showing"
                flooredState == FlooredUnitState.LOADING -> "loading"
                // A timer-scheduled try is reported as "idle", not "pending".
                current.scheduled == Trigger.IMPRESSION -> "pending"
                else -> "idle"
            },
            coverSecondsLeft = current.shownAtMillis
                ?.takeIf { flooredState == FlooredUnitState.SHOWING }
                ?.let { (cfg.displaySeconds - (now - it) / 1000).coerceAtLeast(0) },
            retryTimerSecondsLeft = current.nextTryAtMillis
                ?.takeIf { current.scheduled == Trigger.TIMER }
                ?.let { ((it - now + 999) / 1000).coerceAtLeast(0) },
            blockedBy = tryBlocker(),
            activeFloor = current.floor.takeIf { flooredState != FlooredUnitState.NONE },
            nextFloor = calculator.calculate(cfg, current.retryCount),
            retryCount = current.retryCount,
            maxRetries = cfg.maxRetries,
            previousSessionEcpm = calculator.previousSessionEcpm,
            sessionEcpm = calculator.sessionEcpm,
            lastAttempt = current.lastAttempt,
        )
    }

    /**
     * Ends the cover: cancels the display timer, drops the floored unit, reports the end of a
     * visible cover and re-arms the retry timer.
     */
    private fun endCover(releasePendingLoad: Boolean) {
        coverJob?.cancel()
        coverJob = null
        // Checked before dropFlooredUnit changes the unit's state.
        val wasVisible = ad.flooredUnitState == FlooredUnitState.SHOWING
        ad.dropFlooredUnit(releasePendingLoad)
        state = state.copy(floor = null, shownAtMillis = null)
        if (wasVisible) events.onCoverEnded()
        // Every ending re-arms the timer, so the cycle continues without a new impression.
        armRetryTimer()
    }

    /** Schedules a timer try when a retry timeout is configured and the cycle can run. */
    private fun armRetryTimer() {
        // Not coerced; zero or a negative value turns off timer retries.
        val timeoutSeconds = config().retryTimeoutSeconds
        if (timeoutSeconds > 0 && canRun) scheduleTry(Trigger.TIMER, timeoutSeconds)
    }

    /** A new countdown replaces the running one, whatever its trigger. */
    private fun scheduleTry(trigger: Trigger, delaySeconds: Int) {
        // A negative delay becomes an immediate try.
        val delayMillis = delaySeconds.coerceAtLeast(0) * 1000L
        // Any newly scheduled try replaces a resume remembered by reset.
        retryOnResume = false
        nextTryJob?.cancel()
        // nextTryAtMillis drives the sooner-try comparison in onMainImpressionPaid and the
        // snapshot's countdown.
        state = state.copy(scheduled = trigger, nextTryAtMillis = clock() + delayMillis)
        nextTryJob = scope.launch {
            delay(delayMillis)
            withContext(Dispatchers.Main) {
                // Cleared before tryLoad, so a scheduleTry reached from it does not cancel this
                // running coroutine.
                nextTryJob = null
                tryLoad(trigger)
            }
        }
    }

    private fun tryLoad(trigger: Trigger) {
        // The fired countdown is cleared first, so an arm below records fresh values.
        state = state.copy(scheduled = null, nextTryAtMillis = null)
        // A floored unit is already loading or showing: drop the try.
        if (ad.flooredUnitState != FlooredUnitState.NONE) return
        val blocker = tryBlocker()
        if (blocker != null) {
            // The blocking state may persist for a while: keep the retry timer alive.
            armRetryTimer()
            return
        }
        val cfg = config()
        // Returns null when there is no floor, which takes the else branch.
        val floor = calculator.calculate(cfg, state.retryCount)
        if (floor != null) {
            // Stored so the load callbacks' analytics and the snapshot can read it.
            state = state.copy(floor = floor)
            WildLogger.log(
                "[Banner] floored load started placement=$placementId retry_count=${state.retryCount} " +
                    "base=${floor.base.analyticsValue} trigger=${trigger.name}",
                LogLevel.DEBUG,
            )
            ad.loadFlooredUnit(floor.bidFloor)
        } else {
            // No floor: the no-fill count starts over; once the retry cap was reached the
            // timer keeps running.
            val suspended = cfg.maxRetries > 0 && state.retryCount >= cfg.maxRetries
            state = state.copy(retryCount = 0)
            if (suspended) armRetryTimer()
        }
    }

    /** Why the floored unit must not be loaded right now, or `null`. */
    private fun tryBlocker(): String? = when {
        // Checks run in order, and the first one that fails is the reason reported.
        !config().enabled -> "disabled"
        !ad.hasFlooredUnit -> "no floored unit"
        else -> hostBlocker()
    }

    /** The floor's analytics params; empty when no floor is set. */
    private fun analyticsParams(adUnitId: String): Map<String, String> {
        // Returns an empty map when no floor is set.
        val floor = state.floor ?: return emptyMap()
        val cfg = config()
        return mapOf(
            "provider_placement_id" to adUnitId,
            "bid_floor" to floor.bidFloor.toString(),
            "bid_floor_base_ecpm_value" to floor.baseEcpm.toString(),
            "bid_floor_base_ecpm_calculation" to floor.base.analyticsValue,
            "bid_floor_dynamic_gain" to cfg.gain.toString(),
            "bid_floor_dynamic_decay" to cfg.decay.toString(),
            "bid_floor_dynamic_max_retries" to cfg.maxRetries.toString(),
            "retry_count" to state.retryCount.toString(),
        )
    }

    companion object {
        /**
         * Compared with the host blocker's string in onHostAvailable to let a dismissed
         * full-screen ad stop holding back the resume.
         */
        const val FULL_SCREEN_BLOCKER = "full-screen ad"
    }
}
