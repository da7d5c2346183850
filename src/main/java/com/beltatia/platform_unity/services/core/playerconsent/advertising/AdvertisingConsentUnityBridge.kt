package com.beltatia.platform_unity.services.core.playerconsent.advertising

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.unity3d.player.UnityPlayer
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentCoordinator
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentError
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentHandlerScheduler
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentOptions
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentOutcome
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentProvider
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentProviderErrorCode
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentScheduler
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentSnapshot
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentUmpProvider

/**
 * Unity entry point for the advertising consent flow. Resolves the Activity,
 * builds the [AdvertisingConsentCoordinator] and forwards results to the Unity
 * callback. Entry points catch their own exceptions; start, showPrivacyOptions
 * and reset run on the main thread.
 */
object AdvertisingConsentUnityBridge {
    private const val TAG = "AdvertisingConsent"

    /**
     * Written on the main Looper (the entry points bounce there) but read
     * directly by [isPrivacyOptionsRequired] from any thread, hence volatile.
     */
    @Volatile
    internal var coordinator: AdvertisingConsentCoordinator? = null
    /**
     * The options the current coordinator was built from; withCoordinator compares them by
     * equality to decide whether an idle coordinator can be reused.
     */
    private var coordinatorOptions: AdvertisingConsentOptions? = null
    private var callback: IAdvertisingConsentCallback? = null

    /**
     * Per-start generation token. Bumped by every start and reset, it makes a
     * start parked in the Activity retry loop abandon itself instead of
     * silently creating a coordinator after a reset.
     */
    private var startGeneration = 0

    /**
     * Created on first use, so the Handler is only built once an entry point needs to post.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Activity source; replaceable in tests. */
    internal var activityProvider: () -> Activity? = { UnityPlayer.currentActivity }

    /** Coordinator construction seam for tests; production builds the UMP stack. */
    internal var coordinatorFactory: (AdvertisingConsentOptions, Activity) -> AdvertisingConsentCoordinator =
        { options, activity ->
            val provider = AdvertisingConsentUmpProvider(activity.applicationContext)
            AdvertisingConsentCoordinator(
                options, provider, AdvertisingConsentHandlerScheduler(), activityProvider
            )
        }

    @JvmStatic
    fun registerCallback(callback: IAdvertisingConsentCallback) {
        // Replaces any earlier callback, so only one receiver gets results. Settle paths read the
        // field when they fire, so a callback registered later still receives them.
        this.callback = callback
    }

    /**
     * CSV of AdvertisingConsentProviderErrorCode names -> set, unknown names
     * ignored. A blank CSV yields InvalidOperation only.
     */
    internal fun parseRetryableErrors(csv: String): Set<AdvertisingConsentProviderErrorCode> {
        // Only a blank CSV gets the default. A non-blank CSV with no known names, e.g. "Foo,Bar",
        // yields an empty set.
        if (csv.isBlank()) return setOf(AdvertisingConsentProviderErrorCode.InvalidOperation)
        // Known names only; unknown names are logged and skipped.
        return csv.split(',')
            .mapNotNull { name ->
                val trimmed = name.trim()
                // Empty segments from "A,,B" or a trailing comma are dropped without a warning.
                if (trimmed.isEmpty()) {
                    null
                } else {
                    // Exact, case-sensitive match after trimming: " InvalidOperation " matches,
                    // "invalidoperation" is logged and skipped.
                    AdvertisingConsentProviderErrorCode.entries.firstOrNull { it.name == trimmed }
                        ?: run {
                            Log.w(TAG, "Unknown retryable error name \"$trimmed\"; ignored")
                            null
                        }
                }
            }
            .toMutableSet()
    }

    @JvmStatic
    @Suppress("LongParameterList")
    fun start(
        providerTimeoutMs: Long,
        presentationTimeoutMs: Long,
        deadHostRetryIntervalMs: Long,
        maxFormShowRetries: Int,
        retryableShowErrorsCsv: String,
        debug: Boolean
    ) {
        // Options are built and the CSV parsed on the calling thread, before the hop to main.
        val options = AdvertisingConsentOptions(
            providerTimeoutMs,
            presentationTimeoutMs,
            deadHostRetryIntervalMs,
            maxFormShowRetries,
            parseRetryableErrors(retryableShowErrorsCsv),
            debug
        )
        runOnMain {
            // Bumped before withCoordinator runs, so any earlier attempt still parked in the retry
            // loop sees a mismatch, while this attempt carries the new value.
            startGeneration++
            try {
                withCoordinator(options, 0L, startGeneration) { activeCoordinator ->
                    activeCoordinator.start { snapshot ->
                        // A start that lands while a flow is in flight gets
                        // AlreadyInProgress; settling that as a callback would
                        // replace a real result. Log it and let the in-flight
                        // flow own the callback.
                        if (snapshot.outcome == AdvertisingConsentOutcome.AlreadyInProgress) {
                            Log.w(
                                TAG,
                                "start called while a flow is in flight; the running flow keeps the settled callback"
                            )
                        } else {
                            callback?.OnFlowSettled(snapshot.toJsonString())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start the consent flow", e)
                // Covers only the synchronous pass; a retry posted by withCoordinator runs later,
                // outside this try.
                callback?.OnFlowSettled(errorSnapshot("Unknown", e.message.orEmpty()))
            }
        }
    }

    @JvmStatic
    fun showPrivacyOptions() {
        runOnMain {
            val activeCoordinator = coordinator
            if (activeCoordinator == null) {
                Log.e(TAG, "showPrivacyOptions called before start")
                callback?.OnPrivacyOptionsClosed(
                    AdvertisingConsentError(
                        "InvalidOperation", "showPrivacyOptions called before start"
                    ).toJsonString()
                )
                // The callback still gets exactly one call, keeping the one-call-per-invocation
                // contract.
                return@runOnMain
            }
            try {
                // A null error becomes "", which the callback contract defines as closed without
                // error.
                activeCoordinator.showPrivacyOptions { error ->
                    callback?.OnPrivacyOptionsClosed(error?.toJsonString().orEmpty())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to show the privacy options form", e)
                callback?.OnPrivacyOptionsClosed(
                    AdvertisingConsentError("Unknown", e.message.orEmpty()).toJsonString()
                )
            }
        }
    }

    /**
     * Synchronous point-in-time query on the calling thread; false when no
     * coordinator exists or the read fails.
     */
    @JvmStatic
    fun isPrivacyOptionsRequired(): Boolean {
        return try {
            // Not bounced to main: it answers from whichever coordinator is published at the
            // moment of the call.
            coordinator?.isPrivacyOptionsRequired ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read the privacy options requirement", e)
            false
        }
    }

    @JvmStatic
    fun reset() {
        runOnMain {
            // Bump the generation first so a start parked in the Activity
            // retry loop abandons itself instead of re-creating the coordinator
            // after the wipe below.
            startGeneration++
            try {
                // A failing reset is only logged; the fields below are cleared regardless, so the
                // next start builds a fresh coordinator.
                coordinator?.reset()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to reset consent state", e)
            }
            coordinator = null
            coordinatorOptions = null
        }
    }

    /** JVM tests only. */
    internal fun resetForTest() {
        coordinator = null
        coordinatorOptions = null
        callback = null
        // Incremented rather than zeroed, so retries posted before the test reset still see a
        // mismatch.
        startGeneration++
    }

    @Suppress("ReturnCount")
    private fun withCoordinator(
        options: AdvertisingConsentOptions,
        waitedMs: Long,
        generation: Int,
        block: (AdvertisingConsentCoordinator) -> Unit,
    ) {
        // A reset (or a newer start) happened while this attempt waited for an
        // Activity: abandon it so the retry loop does not resurrect consent
        // state the reset just wiped.
        if (generation != startGeneration) {
            // No callback here: the superseding start settles its own flow, and after a reset
            // nothing is settled.
            Log.w(TAG, "a later start or a reset abandoned the start attempt parked waiting for an Activity")
            return
        }
        val existingCoordinator = coordinator
        // Order matters: the in-flight check precedes the options comparison, so a running flow is
        // kept even when the options differ.
        when {
            // In flight: never rebuild and orphan the coordinator holding the
            // real work.
            existingCoordinator != null && existingCoordinator.isInFlight -> block(existingCoordinator)

            // Idle coordinator with the same options: reuse it.
            existingCoordinator != null && options == coordinatorOptions -> block(existingCoordinator)

            // The privacy-options form is open: keep the current coordinator
            // instead of replacing it with one built from the new options.
            existingCoordinator != null && existingCoordinator.isPrivacyOptionsInFlight -> {
                Log.w(
                    TAG,
                    "start arrived with different options while a privacy-options form is open; " +
                        "keeping the coordinator and deferring the option change"
                )
                // The new options are not stored; coordinatorOptions keeps the old ones, so a
                // later idle start with these options rebuilds.
                block(existingCoordinator)
            }

            else -> {
                // Idle coordinator with different options, or no coordinator:
                // rebuild from the live Activity.
                val activity = activityProvider()
                if (activity != null) {
                    val newCoordinator = coordinatorFactory(options, activity)
                    // Published before block runs, so later starts and isPrivacyOptionsRequired
                    // see it.
                    coordinator = newCoordinator
                    coordinatorOptions = options
                    block(newCoordinator)
                } else if (waitedMs >= options.presentationTimeoutMs) {
                    // waitedMs sums scheduled delays, not elapsed time. With a 500 ms interval and
                    // a 2000 ms timeout, attempts at 0, 500, 1000 and 1500 retry and the one at
                    // 2000 settles. A timeout of 0 or less settles on the first attempt.
                    Log.e(TAG, "No presentable Activity within ${options.presentationTimeoutMs} ms; settling Unavailable")
                    callback?.OnFlowSettled(errorSnapshot("NoPresenter", "No presentable Activity"))
                } else {
                    // No Activity yet: retry after the dead-host interval.
                    Log.w(TAG, "No current Activity yet; retrying in ${options.deadHostRetryIntervalMs} ms")
                    // The retry keeps the original generation, so a reset or newer start in
                    // between abandons it.
                    mainHandler.postDelayed(
                        { withCoordinator(options, waitedMs + options.deadHostRetryIntervalMs, generation, block) },
                        options.deadHostRetryIntervalMs
                    )
                }
            }
        }
    }

    private fun errorSnapshot(code: String, message: String): String {
        return AdvertisingConsentSnapshot.unknown()
            .copy(
                outcome = AdvertisingConsentOutcome.Unavailable,
                error = AdvertisingConsentError(code, message)
            )
            .toJsonString()
    }

    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs inline before returning; from other threads it is
        // posted, and posts from one thread run in order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
