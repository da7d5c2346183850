package com.beltatia.platform.core.playerconsent.advertising

import android.app.Activity
import android.os.SystemClock
import android.util.Log

/**
 * Drives the advertising consent state machine over an injected
 * [AdvertisingConsentProvider], using [scheduler] for timeouts and retries,
 * [activityProvider] for the Activity to present on, and [clock] for elapsed time.
 *
 * [start] settles a per-call snapshot; [showPrivacyOptions] is the separate UI-launch path.
 *
 * State flow per [start]:
 * ```
 * RequestConsentInfo
 * ├─ SUCCESS → REQUIRED → FormLoad → FormShow → Settled
 * │            NOT_REQUIRED → Settled (NotApplicable)
 * │            OBTAINED/UNKNOWN → Settled (reduced)
 * ├─ FAILURE → ConsentInfo:Failed → local-data fallback → Settled, else Settled(Unavailable)
 * └─ no presentation within the timeout budget → Settled (Unavailable, Timeout)
 * ```
 * Every callback and scheduled task captures the [generation] it was scheduled under and
 * acts only while that generation is still the live flow, so a stale call does nothing.
 * [start] and [reset] each begin a new generation.
 */
@Suppress("TooManyFunctions")
class AdvertisingConsentCoordinator(
    private val options: AdvertisingConsentOptions,
    private val provider: AdvertisingConsentProvider,
    private val scheduler: AdvertisingConsentScheduler,
    /**
     * Supplies the current Activity to present on, read each time one is needed. Null means
     * none is available.
     */
    private val activityProvider: () -> Activity?,
    /**
     * Invoked with the AdditionalConsent string when the flow settled Granted and that string
     * carries no AppLovin ATP 1301.
     */
    private val onApplovinAtpMissing: ((String) -> Unit)? = null,
    /** Supplies elapsed time for the snapshot's duration. Defaults to elapsed real time. */
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private var inFlight = false
    private var generation = 0
    private var onSettled: ((AdvertisingConsentSnapshot) -> Unit)? = null
    // Stays true from settle until reset; while true, start replays snapshot.
    private var settled = false
    private var hasPresented = false
    // Counts re-shows across re-entries of FormShow; zeroed only by start.
    private var showRetryCount = 0
    private var flowError: AdvertisingConsentError? = null
    private var startTimeMs = 0L
    // Cleared at each start; copied into every snapshot.
    private val trace = mutableListOf<String>()
    private var presentationTimeoutTask: AdvertisingConsentScheduler.Cancellable? = null
    private var privacyOptionsInFlight = false

    /**
     * The last settled result. Starts as Unknown and returns to it on [reset].
     */
    @Volatile
    var snapshot: AdvertisingConsentSnapshot = AdvertisingConsentSnapshot.unknown()
        private set

    /** True while a [start] flow is in flight. */
    val isInFlight: Boolean get() = inFlight

    /** True when privacy options must be offered, as reported by the provider. */
    val isPrivacyOptionsRequired: Boolean get() = provider.privacyOptionsRequired

    /** True while a [showPrivacyOptions] flow is in flight. */
    val isPrivacyOptionsInFlight: Boolean get() = privacyOptionsInFlight

    /**
     * Begins a per-call consent flow and settles with its snapshot.
     *
     * If a flow is already in flight, [onSettled] is invoked immediately with an
     * AlreadyInProgress snapshot rather than waiting for the first one to settle. If a flow
     * has already settled, [onSettled] is invoked immediately with the settled snapshot.
     *
     * @param onSettled delivered when the flow settles.
     */
    fun start(onSettled: (AdvertisingConsentSnapshot) -> Unit) {
        if (inFlight) {
            Log.w(TAG, "start called while a flow is in flight; resolving AlreadyInProgress")
            onSettled(alreadyInProgressSnapshot())
            return
        }
        // A settled flow is replayed, not rerun, until reset clears settled. So each reset allows
        // at most one real flow.
        if (settled) {
            Log.i(TAG, "start called after the flow settled; resolving the settled snapshot")
            onSettled(snapshot)
            return
        }

        // Set before the timer is armed and the first state is entered, because isCurrentFlow
        // requires inFlight and would treat this flow's own callbacks as stale.
        inFlight = true
        // Bumping the generation first makes every callback and timer captured under an earlier
        // flow fail isCurrentFlow, so none of them can settle this one.
        ++generation
        this.onSettled = onSettled
        trace.clear()
        showRetryCount = 0
        hasPresented = false
        flowError = null
        startTimeMs = clock()
        val flowGeneration = generation
        // This budget runs from start until the first show attempt. It therefore covers consent
        // info, form load and any wait for an Activity. Only a show attempt or settle cancels it.
        presentationTimeoutTask = scheduler.schedule(options.presentationTimeoutMs) {
            // Only acts for the flow it was scheduled under, and only if no show was attempted.
            if (isCurrentFlow(flowGeneration) && !hasPresented) {
                Log.w(
                    TAG,
                    "presentation timeout expired before any show attempt",
                )
                settle(
                    AdvertisingConsentOutcome.Unavailable,
                    error = AdvertisingConsentError(
                        code = ERROR_TIMEOUT,
                        message = "No show attempt was made in ${options.presentationTimeoutMs} ms",
                    ),
                )
            }
        }

        enterRequestConsentInfo()
    }

    /**
     * Opens the privacy-options form so the user can change their consent choice.
     *
     * Runs its own flow, separate from [start]'s and independent of its single-flight: it
     * requests fresh consent info before showing the form, every time. A second call while one
     * is open resolves InvalidOperation. [onClosed] is delivered once, with the failure or null
     * on a successful close.
     */
    fun showPrivacyOptions(onClosed: (AdvertisingConsentError?) -> Unit) {
        if (privacyOptionsInFlight) {
            Log.w(
                TAG,
                "showPrivacyOptions called while a privacy-options flow is already open; " +
                    "resolving InvalidOperation",
            )
            onClosed(
                AdvertisingConsentError(
                    code = "InvalidOperation",
                    message = PRIVACY_OPTIONS_ALREADY_OPEN,
                ),
            )
            return
        }
        // Independent of inFlight and generation, so privacy options can run alongside a start
        // flow.
        privacyOptionsInFlight = true
        // Clear the single-flight flag before the call settles, so a re-entrant call from
        // the closed callback is accepted rather than rejected.
        val settle: (AdvertisingConsentError?) -> Unit = { error ->
            privacyOptionsInFlight = false
            onClosed(error)
        }
        withPrivacyOptionsActivity(0L, settle) { activity -> primePrivacyOptions(activity, settle) }
    }

    /**
     * Runs [block] with a presentable Activity. When there is none, resolves NoPresenter once
     * past the presentation timeout, else retries on a fixed cadence. The sibling of
     * [withActivity], minus `isStillWanted`, because this path resolves its own result.
     *
     * @param waitedMs cumulative time spent waiting for an Activity, carried across retries.
     */
    private fun withPrivacyOptionsActivity(
        waitedMs: Long,
        onClosed: (AdvertisingConsentError?) -> Unit,
        block: (Activity) -> Unit,
    ) {
        val activity = presentableActivity()
        if (activity != null) {
            block(activity)
            return
        }

        // waitedMs counts nominal retry intervals, not measured time. With a 5000 ms timeout and a
        // 1000 ms interval, lookups happen at 0, 1000 … 5000, six in all, and then NoPresenter
        // resolves.
        if (waitedMs >= options.presentationTimeoutMs) {
            Log.e(
                TAG,
                "no presentable Activity for privacy options within " +
                    "${options.presentationTimeoutMs} ms",
            )
            onClosed(
                AdvertisingConsentError(
                    code = "NoPresenter",
                    message = "No presentable Activity within ${options.presentationTimeoutMs} ms",
                ),
            )
            return
        }

        Log.w(
            TAG,
            "no presentable Activity for privacy options; retrying in " +
                "${options.deadHostRetryIntervalMs} ms",
        )
        // No staleness check here; once scheduled, this retry always runs and eventually resolves
        // onClosed.
        scheduler.schedule(options.deadHostRetryIntervalMs) {
            withPrivacyOptionsActivity(
                waitedMs = waitedMs + options.deadHostRetryIntervalMs,
                onClosed = onClosed,
                block = block,
            )
        }
    }

    /**
     * Requests fresh consent info before showing the privacy-options form. Its own single-shot
     * guard and timeout, separate from [start]'s, let only the first of the result and the
     * timeout proceed. On success the form is shown; on failure the error propagates.
     */
    private fun primePrivacyOptions(
        activity: Activity,
        onClosed: (AdvertisingConsentError?) -> Unit,
    ) {
        // Only the guard orders the result against the timeout; unlike armProviderTimeout there is
        // no generation check.
        val guard = CallGuard()
        guard.timeoutTask = scheduler.schedule(options.providerTimeoutMs) {
            if (guard.tryComplete()) {
                Log.e(
                    TAG,
                    "requestConsentInfo did not answer in ${options.providerTimeoutMs} ms " +
                        "before privacy options",
                )
                onClosed(
                    AdvertisingConsentError(
                        code = ERROR_TIMEOUT,
                        message = "requestConsentInfo did not answer in " +
                            "${options.providerTimeoutMs} ms before privacy options",
                    ),
                )
            }
        }
        provider.requestConsentInfo(
            activity = activity,
            // Same debug setting as the consent flow.
            debug = options.debug,
            onSuccess = {
                if (guard.tryComplete()) presentPrivacyOptions(0, onClosed)
            },
            onError = { error ->
                if (guard.tryComplete()) {
                    Log.e(
                        TAG,
                        "requestConsentInfo failed before privacy options: " +
                            "${error.code} ${error.message}",
                    )
                    onClosed(error.toAdvertisingConsentError())
                }
            },
        )
    }

    /**
     * Presents the privacy-options form, with a bounded retry on a failed show: up to
     * [PRIVACY_OPTIONS_MAX_RETRIES] re-shows at a fixed [PRIVACY_OPTIONS_RETRY_DELAY_MS]
     * cadence after ANY show failure, then one final failure through [onClosed]. [onClosed]
     * is called exactly once, with null on a successful close.
     */
    private fun presentPrivacyOptions(
        retry: Int,
        onClosed: (AdvertisingConsentError?) -> Unit,
    ) {
        val onAttempt: (AdvertisingConsentProviderError?) -> Unit = { error ->
            if (error == null) {
                onClosed(null)
            } else if (retry < PRIVACY_OPTIONS_MAX_RETRIES) {
                Log.w(
                    TAG,
                    "privacy options form failed with ${error.code}; retry " +
                        "${retry + 1} of $PRIVACY_OPTIONS_MAX_RETRIES in " +
                        "$PRIVACY_OPTIONS_RETRY_DELAY_MS ms",
                )
                scheduler.schedule(PRIVACY_OPTIONS_RETRY_DELAY_MS) {
                    presentPrivacyOptions(retry + 1, onClosed)
                }
            } else {
                Log.e(
                    TAG,
                    "privacy options form failed after $PRIVACY_OPTIONS_MAX_RETRIES retries: " +
                        "${error.code} ${error.message}",
                )
                onClosed(error.toAdvertisingConsentError())
            }
        }

        // No presentable Activity is surfaced as a provider error so it rides the same
        // retry path as a show failure.
        val activity = presentableActivity()
        if (activity == null) {
            onAttempt(
                AdvertisingConsentProviderError(
                    code = AdvertisingConsentProviderErrorCode.NoPresenter,
                    message = "No presentable Activity",
                ),
            )
            return
        }
        provider.showPrivacyOptions(activity, onAttempt)
    }

    /**
     * Returns the machine to settle-ready: bumps the generation, cancels the presentation timer,
     * discards any settled result, and resets the provider.
     */
    fun reset() {
        // Privacy-options work is not tied to the generation. Its retries, guard timeout and
        // onClosed still run after a reset.
        ++generation
        inFlight = false
        // A pending onSettled is dropped without being invoked, so a caller of a flow still in
        // flight never hears back.
        onSettled = null
        presentationTimeoutTask?.cancel()
        presentationTimeoutTask = null
        settled = false
        snapshot = AdvertisingConsentSnapshot.unknown()
        provider.reset()
    }

    private fun enterRequestConsentInfo() {
        enterState(STATE_REQUEST_CONSENT_INFO)
        val flowGeneration = generation
        withActivity(
            waitedMs = 0L,
            isStillWanted = { isCurrentFlow(flowGeneration) },
        ) { activity ->
            val guard = armProviderTimeout(flowGeneration) {
                enterState(TRACE_CONSENT_INFO_TIMED_OUT)
                settleFromLocalDataOrUnavailable(
                    reason = "requestConsentInfo did not answer in ${options.providerTimeoutMs} ms",
                    error = AdvertisingConsentError(
                        code = ERROR_TIMEOUT,
                        message = "requestConsentInfo did not answer in " +
                            "${options.providerTimeoutMs} ms",
                    ),
                )
            }
            provider.requestConsentInfo(
                activity = activity,
                debug = options.debug,
                onSuccess = { requirement ->
                    if (guard.tryComplete() && isCurrentFlow(flowGeneration)) {
                        // Records the requirement by name, for example "ConsentInfo:Required".
                        enterState("$TRACE_CONSENT_INFO_PREFIX${requirement.name}")
                        when (requirement) {
                            AdvertisingConsentRequirement.Required -> enterFormLoad()
                            AdvertisingConsentRequirement.NotRequired -> {
                                settle(AdvertisingConsentOutcome.NotApplicable)
                            }
                            // No form is shown; the outcome comes from whatever strings the
                            // provider already holds.
                            AdvertisingConsentRequirement.Obtained,
                            AdvertisingConsentRequirement.Unknown,
                            -> {
                                settle(reduceOutcome())
                            }
                        }
                    }
                },
                onError = { error ->
                    if (guard.tryComplete() && isCurrentFlow(flowGeneration)) {
                        enterState(TRACE_CONSENT_INFO_FAILED)
                        settleFromLocalDataOrUnavailable(
                            reason = "requestConsentInfo failed: ${error.code} ${error.message}",
                            error = error.toAdvertisingConsentError(),
                        )
                    }
                },
            )
        }
    }

    /**
     * Settles from the consent data the provider already holds on the device when the consent
     * info is unavailable or never arrives: with purpose consents present it settles the
     * outcome they reduce to; only with none does it settle Unavailable.
     */
    private fun settleFromLocalDataOrUnavailable(
        reason: String,
        error: AdvertisingConsentError,
    ) {
        val purposeConsents = provider.purposeConsents
        // Non-empty purpose consents do not force Granted or Denied. An explicit gdprApplies of
        // false still reduces to NotApplicable, and this branch settles with no error.
        if (!purposeConsents.isNullOrEmpty()) {
            Log.w(TAG, "$reason; settling from the consent data UMP already holds on this device")
            settle(reduceOutcome())
        } else {
            Log.e(TAG, "$reason; no local consent data to fall back on")
            settle(AdvertisingConsentOutcome.Unavailable, error)
        }
    }

    private fun enterFormLoad() {
        enterState(STATE_FORM_LOAD)
        val flowGeneration = generation
        // No local-data fallback here: a form that fails to load or times out settles Unavailable.
        val guard = armProviderTimeout(flowGeneration) {
            settle(
                AdvertisingConsentOutcome.Unavailable,
                AdvertisingConsentError(
                    code = ERROR_TIMEOUT,
                    message = "loadForm did not answer in ${options.providerTimeoutMs} ms",
                ),
            )
        }
        provider.loadForm(
            onLoaded = {
                if (guard.tryComplete() && isCurrentFlow(flowGeneration)) {
                    enterFormShow()
                }
            },
            onError = { error ->
                if (guard.tryComplete() && isCurrentFlow(flowGeneration)) {
                    Log.e(TAG, "loadForm failed: ${error.code} ${error.message}")
                    settle(
                        AdvertisingConsentOutcome.Unavailable,
                        error.toAdvertisingConsentError(),
                    )
                }
            },
        )
    }

    private fun enterFormShow() {
        enterState(STATE_FORM_SHOW)
        val flowGeneration = generation
        val onAttempted: (AdvertisingConsentProviderError?) -> Unit = { error ->
            if (isCurrentFlow(flowGeneration)) {
                if (error == null) {
                    // The form completed; reduce the outcome from the provider's strings.
                    settle(reduceOutcome())
                } else if (isRetryableShowError(error.code) &&
                    showRetryCount < options.maxFormShowRetries
                ) {
                    // A retryable show error: show the form again after a short delay.
                    showRetryCount++
                    Log.w(
                        TAG,
                        "show failed with retryable ${error.code}; retry " +
                            "$showRetryCount of ${options.maxFormShowRetries} in " +
                            "$SHOW_RETRY_DELAY_MS ms",
                    )
                    // Re-entering appends another FormShow trace entry and waits for an Activity
                    // again from 0 ms. The presentation timer is not re-armed.
                    scheduler.schedule(SHOW_RETRY_DELAY_MS) {
                        if (isCurrentFlow(flowGeneration)) enterFormShow()
                    }
                } else if (isRetryableShowError(error.code)) {
                    Log.e(
                        TAG,
                        "show failed after ${options.maxFormShowRetries} retries: " +
                            "${error.code} ${error.message}",
                    )
                    settle(
                        AdvertisingConsentOutcome.Unavailable,
                        error.toAdvertisingConsentError(),
                    )
                } else {
                    // Non-retryable, terminal failure: the Error state.
                    Log.e(
                        TAG,
                        "show failed with non-retryable ${error.code}: ${error.message}",
                    )
                    settle(
                        AdvertisingConsentOutcome.Error,
                        error.toAdvertisingConsentError(),
                    )
                }
            }
        }

        withActivity(
            waitedMs = 0L,
            isStillWanted = { isCurrentFlow(flowGeneration) },
        ) { activity ->
            hasPresented = true
            presentationTimeoutTask?.cancel()
            presentationTimeoutTask = null
            provider.showForm(activity, onAttempted)
        }
    }

    private fun armProviderTimeout(flowGeneration: Int, onTimeout: () -> Unit): CallGuard {
        val guard = CallGuard()
        guard.timeoutTask = scheduler.schedule(options.providerTimeoutMs) {
            // Only acts if the call has not answered and the flow is still the one it was armed for.
            if (guard.tryComplete() && isCurrentFlow(flowGeneration)) onTimeout()
        }
        return guard
    }

    // Requiring inFlight makes callbacks stale once the flow settles, even within the same
    // generation.
    private fun isCurrentFlow(scheduledGeneration: Int): Boolean =
        inFlight && scheduledGeneration == generation

    /**
     * Runs [block] with a presentable Activity, retrying on a fixed cadence while there is
     * none, and settling Unavailable with NoPresenter once the presentation timeout runs out.
     * [isStillWanted] bails a stale retry, so a superseded flow never presents.
     *
     * @param waitedMs cumulative time spent waiting for an Activity, carried across retries.
     */
    @Suppress("ReturnCount")
    private fun withActivity(
        waitedMs: Long,
        isStillWanted: () -> Boolean,
        block: (Activity) -> Unit,
    ) {
        // Checked before every lookup, including each scheduled retry, so a superseded flow stops
        // retrying.
        if (!isStillWanted()) return

        val activity = presentableActivity()
        if (activity != null) {
            block(activity)
            return
        }

        if (waitedMs >= options.presentationTimeoutMs) {
            Log.e(TAG, "no presentable Activity within ${options.presentationTimeoutMs} ms")
            // settle ignores this when no flow is in flight.
            settle(
                AdvertisingConsentOutcome.Unavailable,
                AdvertisingConsentError(
                    code = "NoPresenter",
                    message = "No presentable Activity within ${options.presentationTimeoutMs} ms",
                ),
            )
            return
        }

        Log.w(TAG, "no presentable Activity; retrying in ${options.deadHostRetryIntervalMs} ms")
        scheduler.schedule(options.deadHostRetryIntervalMs) {
            withActivity(
                waitedMs = waitedMs + options.deadHostRetryIntervalMs,
                isStillWanted = isStillWanted,
                block = block,
            )
        }
    }

    /**
     * Re-resolves the current Activity and gates it for presentation: an Activity that is
     * finishing, destroyed, or changing configurations is not presentable.
     */
    @Suppress("ReturnCount")
    private fun presentableActivity(): Activity? {
        // Re-read on every call, so each retry sees the current Activity rather than one captured
        // earlier.
        val current = activityProvider() ?: return null
        if (
            current.isFinishing ||
            current.isDestroyed ||
            current.isChangingConfigurations
        ) {
            Log.w(
                TAG,
                "current Activity is not presentable (finishing, destroyed, " +
                    "or changing configurations)",
            )
            return null
        }
        return current
    }

    /**
     * Reduces the outcome from the provider's strings, a pure function of
     * (gdprApplies, purposeConsents) -> outcome.
     *  - gdprApplies == false -> NotApplicable.
     *  - empty or null purposeConsents -> NotApplicable.
     *  - purposeConsents[0] == '1' -> Granted.
     *  - anything else -> Denied.
     */
    private fun reduceOutcome(): AdvertisingConsentOutcome {
        // Only an explicit false short-circuits; a null gdprApplies is reduced as if it applied.
        if (provider.gdprApplies == false) return AdvertisingConsentOutcome.NotApplicable
        val purposeConsents = provider.purposeConsents.orEmpty()
        if (purposeConsents.isEmpty()) return AdvertisingConsentOutcome.NotApplicable
        // Only the first character decides. "1011" gives Granted, "0111" gives Denied.
        return if (purposeConsents[0] == '1') AdvertisingConsentOutcome.Granted else AdvertisingConsentOutcome.Denied
    }

    private fun isRetryableShowError(code: AdvertisingConsentProviderErrorCode): Boolean =
        options.retryableShowErrors.contains(code)

    private fun enterState(state: String) {
        trace += state
    }

    // Null provider strings become "", so an absent string and an empty one look the same in the
    // snapshot.
    private fun buildSnapshot(outcome: AdvertisingConsentOutcome): AdvertisingConsentSnapshot =
        AdvertisingConsentSnapshot(
            tcString = provider.tcString ?: "",
            acString = provider.acString ?: "",
            gdprApplies = provider.gdprApplies,
            purposeConsents = provider.purposeConsents ?: "",
            outcome = outcome,
            durationMs = clock() - startTimeMs,
            trace = trace.toList(),
            error = flowError,
            privacyOptionsRequired = provider.privacyOptionsRequired,
        )

    /**
     * Detects a missing AppLovin ATP 1301 in the AdditionalConsent string of a Granted
     * snapshot and reports it through [onApplovinAtpMissing].
     */
    private fun detectApplovinAtpMissing(settledSnapshot: AdvertisingConsentSnapshot) {
        if (settledSnapshot.outcome != AdvertisingConsentOutcome.Granted) return

        val acString = settledSnapshot.acString
        // An empty AC string, including one the provider never supplied, is never reported as
        // missing 1301.
        if (acString.isEmpty()) return

        if (!settledSnapshot.hasAdditionalConsentFor(AdvertisingConsentSnapshot.APPLOVIN_ATP_ID)) {
            Log.e(TAG, "AC string present but AppLovin ATP 1301 is missing: $acString")
            onApplovinAtpMissing?.invoke(acString)
        }
    }

    private fun settle(
        outcome: AdvertisingConsentOutcome,
        error: AdvertisingConsentError? = null,
    ) {
        // Only the first settle of a flow proceeds; later timeouts and callbacks become no-ops
        // here.
        if (!inFlight) return
        // Cleared before the callback runs, so a start made from inside it replays this snapshot
        // instead of getting AlreadyInProgress.
        inFlight = false
        settled = true
        presentationTimeoutTask?.cancel()
        presentationTimeoutTask = null
        // Set before buildSnapshot, which reads flowError.
        flowError = error
        // Appended before the snapshot is built, so every settled trace ends with Settled.
        enterState(STATE_SETTLED)

        val settledSnapshot = buildSnapshot(outcome)
        // Published before the callback, so a callback that reads snapshot sees this result.
        snapshot = settledSnapshot
        // The ATP check runs before onSettled is delivered.
        detectApplovinAtpMissing(settledSnapshot)

        val callback = onSettled
        // Cleared before invoking, so the callback is delivered at most once even if it re-enters.
        onSettled = null
        callback?.invoke(settledSnapshot)
    }

    /**
     * Guarantees a provider call settles at most once, by its result callbacks or its timeout,
     * whichever runs first.
     */
    private class CallGuard {
        /** Cancelled by whichever terminal path wins; assigned by the caller when armed. */
        var timeoutTask: AdvertisingConsentScheduler.Cancellable? = null
        private var completed = false

        /** True for the one terminal path that may proceed; false for every repeat. */
        fun tryComplete(): Boolean {
            // Marked complete before the timer is cancelled, so a timeout already running cannot
            // also proceed.
            if (completed) return false
            completed = true
            timeoutTask?.cancel()
            timeoutTask = null
            return true
        }
    }

    // Delivered to the caller only; the stored snapshot is left unchanged.
    private fun alreadyInProgressSnapshot(): AdvertisingConsentSnapshot =
        AdvertisingConsentSnapshot.unknown().copy(outcome = AdvertisingConsentOutcome.AlreadyInProgress)

    @Suppress("ConstPropertyName")
    companion object {
        private const val TAG = "AdvertisingConsent"

        /** The class-internal error code for a timeout. Not a provider code. */
        internal val ERROR_TIMEOUT = "Timeout"

        /** The trace marker prefix for a consent-info result. */
        const val TRACE_CONSENT_INFO_PREFIX = "ConsentInfo:"

        /** The trace marker for a terminal consent-info failure. */
        const val TRACE_CONSENT_INFO_FAILED = "ConsentInfo:Failed"

        /** The trace marker for a consent-info request that did not answer in time. */
        const val TRACE_CONSENT_INFO_TIMED_OUT = "ConsentInfo:TimedOut"

        /** The fixed delay before re-showing the loaded form after a transient show error. */
        const val SHOW_RETRY_DELAY_MS: Long = 1000L

        /** The maximum number of form re-shows after a retryable show failure. */
        const val MAX_FORM_SHOW_RETRIES: Int = 3

        /**
         * The fixed delay before re-showing the privacy-options form after ANY show failure.
         * Separate from [SHOW_RETRY_DELAY_MS], the consent-flow form re-show delay.
         */
        const val PRIVACY_OPTIONS_RETRY_DELAY_MS: Long = 1_000L

        /**
         * The maximum number of privacy-options re-shows after a failed show: six attempts
         * total (the original plus five re-shows), then surface one error.
         */
        const val PRIVACY_OPTIONS_MAX_RETRIES: Int = 5

        const val PRIVACY_OPTIONS_ALREADY_OPEN =
            "A privacy-options flow is already open."

        // These names are what enterState appends to the trace.
        const val STATE_REQUEST_CONSENT_INFO = "RequestConsentInfo"
        const val STATE_FORM_LOAD = "FormLoad"
        const val STATE_FORM_SHOW = "FormShow"
        const val STATE_SETTLED = "Settled"
    }
}
