/*
 * Starts the optional Nefta SDK only when the ads config enables it and MAX is the mediation, and
 * reports the start, success or failure to analytics. start must run first: it stores the SDK and
 * config that plan and onConsentChanged read, and clears them again if initialization throws. The
 * SDK answers through onResult, which measures the duration from startedAtMs. The consent handed
 * to the SDK is the user consent combined with the do-not-sell flag, and it is pushed again on
 * configuration or consent changes.
 */
package adsmanager.core.mediation.nefta

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.NeftaConfig
import adsmanager.core.configuration.NeftaOptimizationType
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.Clock
import adsmanager.core.internal.SystemClock
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.utils.WildLogger
import android.content.Context
import java.util.ServiceLoader

internal class NeftaController(
    private val context: Context,
    private val analytics: IAnalyticsReporter,
    private val sdkProvider: () -> INeftaSdk? = Companion::installedSdk,
    private val consent: () -> Boolean = { ConsentManager.userConsent },
    private val clock: Clock = SystemClock,
) {

    // Set only by start once all checks pass, and plan returns null while it is null.
    @Volatile
    private var config: NeftaConfig? = null

    @Volatile
    private var sdk: INeftaSdk? = null

    // Stays null until start reaches the SDK call. Failures reported before then carry no
    // duration.
    @Volatile
    private var startedAtMs: Long? = null

    // Kept apart from user consent so that hasConsent can combine the two on every update.
    @Volatile
    private var currentDoNotSell: Boolean = false

    fun start(adsConfig: WildAdsConfig) {
        // A missing or disabled Nefta config returns silently with no analytics. Only an enabled
        // config that fails a check is reported.
        val neftaConfig = adsConfig.neftaConfig?.takeIf { it.enabled } ?: return
        if (adsConfig.mediation != MediationId.MAX) {
            fail(NeftaInitFailure.MEDIATION_NOT_SUPPORTED, "mediation=${adsConfig.mediation}")
            return
        }
        if (neftaConfig.appId.isBlank()) {
            fail(NeftaInitFailure.NO_APP_ID, "neftaConfig.enabled is on but neftaConfig.appId is empty")
            return
        }
        val installedSdk = sdkProvider()
        if (installedSdk == null) {
            fail(
                NeftaInitFailure.MODULE_MISSING,
                "the nefta-max-adapter module is not bundled",
            )
            return
        }
        // A null doNotSell counts as false, so only an explicit true withholds consent.
        currentDoNotSell = adsConfig.privacyConfig.doNotSell == true
        val hasUserConsent = hasConsent()
        analytics.neftaInitializationStart(
            sdkVersion = installedSdk.sdkVersion,
            optimizationType = neftaConfig.optimizationType,
            userConsent = hasUserConsent,
        )
        // These are set before initialize so that onResult finds sdk and startedAtMs whenever it
        // runs. A synchronous callback would otherwise see nulls.
        startedAtMs = clock.nowMs()
        sdk = installedSdk
        config = neftaConfig
        try {
            installedSdk.initialize(
                context = context,
                appId = neftaConfig.appId,
                optimizationType = neftaConfig.optimizationType,
                hasUserConsent = hasUserConsent,
                onResult = ::onResult,
            )
        } catch (t: Throwable) {
            // Clearing these makes plan return null and onConsentChanged do nothing. startedAtMs
            // is kept so the failure report still carries a duration.
            sdk = null
            config = null
            WildLogger.log(
                "[Mediation] Nefta initialization threw",
                level = LogLevel.ERROR,
                throwable = t,
            )
            reportFailure(NeftaInitFailure.SDK_THREW, t.javaClass.simpleName, installedSdk.sdkVersion)
        }
    }

    // Only OPTIMIZED mode yields a plan. It returns null before start stores an SDK or after
    // initialization threw.
    fun plan(): NeftaPlan? {
        val neftaConfig = config ?: return null
        val installedSdk = sdk ?: return null
        if (neftaConfig.optimizationType != NeftaOptimizationType.OPTIMIZED) return null
        return NeftaPlan(
            sdk = installedSdk,
            insightTimeoutMs = neftaConfig.insightTimeoutMs,
            trackReleaseTimeoutMs = neftaConfig.trackReleaseTimeoutMs,
            retryDelayMs = neftaConfig.retryDelayMs,
        )
    }

    fun onConfigurationChanged(newConfig: WildAdsConfig) {
        currentDoNotSell = newConfig.privacyConfig.doNotSell == true
        onConsentChanged()
    }

    fun onConsentChanged() {
        // Consent changes are ignored until start stores an SDK, and start reads consent afresh
        // when it runs.
        val installedSdk = sdk ?: return
        try {
            installedSdk.setUserConsent(hasConsent())
        } catch (t: Throwable) {
            WildLogger.log(
                "[Mediation] Nefta consent update threw",
                level = LogLevel.ERROR,
                throwable = t,
            )
        }
    }

    // Example: user consent true with doNotSell true gives false. Consent true with doNotSell
    // false or null gives true.
    private fun hasConsent(): Boolean = consent() && !currentDoNotSell

    private fun onResult(result: NeftaInitResult) {
        // Falls back to an empty version string when sdk is null.
        val sdkVersion = sdk?.sdkVersion ?: ""
        when (result) {
            is NeftaInitResult.Ready -> {
                WildLogger.log(
                    "[Mediation] Nefta ready " +
                        "gtc_ms=${sdk?.globalTrackCooldownMs} " +
                        "backfill_delay_ms=${sdk?.backfillTrackDelayMs} " +
                        "first_response_timeout_interstitial_ms=" +
                        "${sdk?.firstResponseTimeoutMs(AdType.INTERSTITIAL)} " +
                        "first_response_timeout_rewarded_ms=" +
                        "${sdk?.firstResponseTimeoutMs(AdType.REWARDED)}",
                    level = LogLevel.INFO,
                )
                // Duration is now minus startedAtMs. For example, a start at 1000 ms and Ready at
                // 1450 ms gives 450. With no start time the clock is read twice, giving about 0.
                analytics.neftaInitializationSuccess(
                    sdkVersion = sdkVersion,
                    nuid = result.nuid,
                    durationMs = clock.nowMs() - (startedAtMs ?: clock.nowMs()),
                )
            }

            is NeftaInitResult.Failed -> {
                // SDK-reported failures carry the version known when the callback runs.
                reportFailure(result.reason, result.detail, sdkVersion)
            }
        }
    }

    // Used for the checks in start that run before the SDK is reached, so the report has no SDK
    // version.
    private fun fail(
        reason: NeftaInitFailure,
        detail: String,
    ) {
        WildLogger.log(
            "[Mediation] Nefta not started error_code=${reason.value}",
            LogLevel.WARNING,
        )
        reportFailure(reason, detail, sdkVersion = null)
    }

    private fun reportFailure(
        reason: NeftaInitFailure,
        detail: String,
        sdkVersion: String?,
    ) {
        // durationMs is null when no start time has been recorded.
        analytics.neftaInitializationFail(
            errorCode = reason.value,
            errorDescription = detail,
            sdkVersion = sdkVersion,
            durationMs = startedAtMs?.let { clock.nowMs() - it },
        )
    }

    internal companion object {

        @Suppress("TooGenericExceptionCaught")
        fun installedSdk(): INeftaSdk? {
            return try {
                ServiceLoader.load(
                    INeftaSdk::class.java,
                    INeftaSdk::class.java.classLoader,
                ).firstOrNull()
            } catch (t: Throwable) {
                WildLogger.log(
                    "[Mediation] Nefta module could not be instantiated",
                    level = LogLevel.ERROR,
                    throwable = t,
                )
                null
            }
        }
    }
}
