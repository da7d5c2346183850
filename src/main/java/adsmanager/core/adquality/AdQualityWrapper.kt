/*
 * Connects the SDK's ad lifecycle to the AdQuality kit's manager. The constructor sends the kit's
 * log and analytics output to SDK logging, the reporter and the debug store.
 * onConfigurationChanged validates the served config, decides banner sampling and installs a fresh
 * ServedConfigurationProvider. Monitoring starts only after both onMediationStarting and an
 * enabling config have been seen, in either order. Shown full-screen ads and banners go to the
 * manager with merged analytics parameters, and closes are forwarded. Every manager call runs
 * through failureOf, so kit exceptions are logged by class name and never reach the caller.
 */
package adsmanager.core.adquality

import adsmanager.core.adqualitykit.AdQualityLogLevel
import adsmanager.core.adqualitykit.AdQualityLogger
import adsmanager.core.adqualitykit.AdQualityManager
import adsmanager.core.adqualitykit.models.AdQualityAdType
import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.AdsViewParams
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.DebugAnalyticsEvent
import adsmanager.core.analytics.DebugAnalyticsEventStore
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdType
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdQualityConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.telemetry.TelemetrySampler
import adsmanager.core.utils.WildLogger
import android.app.Activity
import android.content.Context
import android.view.View
import java.math.BigDecimal

/**
 * Bridges the WildAds SDK to the ``AdQualityKit`` monitoring engine: applies the served
 * ``AdQualityConfig`` to the reporter and to the kit's configuration provider, starts monitoring
 * once mediation starts, and hands shown and closed ads to the kit's manager. Every kit call is
 * contained here, so a failing kit call is only logged.
 */
internal class AdQualityWrapper internal constructor(
    private val context: Context,
    platformWrapper: IPlatformWrapper,
    private val analytics: IAnalyticsReporter?,
    private val manager: AdQualityManager,
    private val reporter: IAdQualityReporter,
    private val bannerSampler: TelemetrySampler,
) : IAdQualityMonitor {
    /**
     * Both flags are read and written only while holding monitoringStartLock, which keeps the
     * check-and-set in startMonitoringIfServed atomic.
     */
    private var isMediationStarting: Boolean = false
    private var isMonitoringStarted: Boolean = false
    /**
     * Volatile so the value written by onConfigurationChanged is visible to readers on other
     * threads without locking.
     */
    @Volatile
    var monitorsBanners: Boolean = false
        private set
    /**
     * Holds the default config until the first served one arrives; monitorFullScreenAd,
     * monitorBanner and startMonitoringIfServed all read this field, so a replacement takes effect
     * on their next call.
     */
    @Volatile
    var adQualityConfig: AdQualityConfig = AdQualityConfig()
        private set

    /** Uses the shared manager with a default reporter and banner sampler. */
    constructor(
        context: Context,
        platformWrapper: IPlatformWrapper,
        analytics: IAnalyticsReporter?
    ) : this(context, platformWrapper, analytics, AdQualityManager.shared, AdQualityReporter(), TelemetrySampler())

    /**
     * Identity goes only to the reporter; the kit's manager is not told.
     */
    override fun setIdentity(projectId: String, environment: String) {
        reporter.setIdentity(projectId, environment)
    }

    /**
     * Marks mediation as started, then tries the start. The start runs now only if a served config
     * has already enabled AdQuality; otherwise the next onConfigurationChanged performs it.
     */
    override fun onMediationStarting() {
        synchronized(monitoringStartLock) {
            isMediationStarting = true
        }
        startMonitoringIfServed()
    }

    /**
     * Kotlin initializes in declaration order, so this block runs after the properties above it
     * but before reportedInvalidSamplingRates, reportedInvalidPatterns and monitoringStartLock are
     * initialized; code here must not reach those fields.
     */
    init {
        // Routes the kit's log lines into WildLogger at the matching SDK log level.
        AdQualityLogger.sink = { level, line -> WildLogger.log(line, level.toLogLevel()) }
        // Seed the reporter with the default config before any served config arrives.
        reporter.onConfigurationChanged(adQualityConfig)
        // Forward the kit's analytics events, with their values flattened to strings, to the
        // platform, the reporter and the debug event store.
        manager.setAnalyticsHandler { eventName, parameters ->
            val values = parameters.mapValues { (_, value) -> analyticsValue(value) }
            // The flattened map is built once per event and handed to all three sinks in this
            // order.
            platformWrapper.sendAnalyticsEvent(eventName, values)
            reporter.report(eventName, values)
            DebugAnalyticsEventStore.shared.addEvent(DebugAnalyticsEvent(eventName, values))
        }
    }

    /**
     * Applies the served AdQuality configuration: the reporter first, then the kit's
     * configuration provider, then starts monitoring if it is due.
     */
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // The field is replaced before anything else, so a monitor call running alongside this
        // update already sees the new enabled flag.
        val adQuality = newConfig.adQualityConfig
        adQualityConfig = adQuality
        reporter.onConfigurationChanged(adQuality)

        // Banner monitoring needs both the feature flag and a sampled-in draw at the validated rate.
        monitorsBanners = adQuality.enableBannerMonitoring && bannerSampler.isSampledIn(
            validSamplingRate(adQuality.bannerMonitoringSamplingRate, SAMPLING_RATE_FIELD, AdQualityConfig().bannerMonitoringSamplingRate)
        )
        // A new provider is built for every served config and carries the sampling decision, the
        // validated rate and the filtered patterns as fixed values.
        val provider = ServedConfigurationProvider(
            config = adQuality,
            monitorsBanners = monitorsBanners,
            creativeCaptureSamplingRate = if (adQuality.enableCreativeCapture) {
                // Example: creative capture enabled with a served rate of 1.5 yields the rate of a
                // fresh AdQualityConfig, and the invalid value is logged once; a served 0.25
                // passes through unchanged.
                validSamplingRate(
                    adQuality.creativeCaptureSamplingRate,
                    CREATIVE_CAPTURE_SAMPLING_RATE_FIELD,
                    AdQualityConfig().creativeCaptureSamplingRate
                )
            } else {
                // With creative capture off, the kit gets a zero rate whatever the served value
                // is.
                0.0
            },
            autoRedirectBlocklistPatterns = compilingPatterns(adQuality.autoRedirectBlocklist, "adQualityConfig.autoRedirectBlocklist"),
            autoRedirectAllowlistPatterns = compilingPatterns(adQuality.autoRedirectAllowlist, "adQualityConfig.autoRedirectAllowlist")
        )
        // A failure to apply the provider is logged, not thrown.
        val failure = failureOf { manager.setConfigurationProvider(provider) }
        // Only the exception's class name is logged, not its message.
        if (failure != null) {
            WildLogger.log("[Config] ad quality failed to apply the config error=${failure.javaClass.simpleName}", LogLevel.ERROR)
        }
        // Runs after the provider is installed, so setupMonitoring sees this config. A config that
        // turns enabled on after mediation has started triggers the start here.
        startMonitoringIfServed()
    }

    /**
     * Starts monitoring once, after mediation has started and while the served config enables
     * AdQuality. Serialized so a mediation start and a config update on different threads
     * cannot both start it.
     */
    private fun startMonitoringIfServed() = synchronized(monitoringStartLock) {
        // Whichever of onMediationStarting and onConfigurationChanged satisfies the last condition
        // performs the start; isMonitoringStarted makes it happen at most once.
        if (isMediationStarting && adQualityConfig.enabled && !isMonitoringStarted) {
            // Set before setupMonitoring runs, so a setup that throws is logged and not retried by
            // later calls.
            isMonitoringStarted = true
            val failure = failureOf { manager.setupMonitoring(context) }
            if (failure != null) {
                WildLogger.log("[Init] ad quality monitoring failed to start error=${failure.javaClass.simpleName}", LogLevel.ERROR)
            }
        }
    }

    /** Runs [call] and returns what it threw, or null when it completed. */
    private inline fun failureOf(call: () -> Unit): Throwable? =
        try {
            // Catches Throwable, Errors included, so nothing the kit throws escapes to the caller.
            call()
            null
        } catch (failure: Throwable) {
            failure
        }

    /**
     * Keeps only the patterns that compile as case-insensitive regexes. Each invalid entry is
     * dropped, and logged and reported once per (field, pattern).
     */
    private fun compilingPatterns(patterns: List<String>, field: String): List<String> =
        patterns.mapNotNull { pattern ->
            runCatching { Regex(pattern, RegexOption.IGNORE_CASE) }.fold(
                onSuccess = { pattern },
                onFailure = {
                    if (reportedInvalidPatterns.add("$field\u0000$pattern")) {
                        // The key joins field and pattern with a NUL character, so splits such as
                        // "ab"+"c" and "a"+"bc" stay distinct. The set lives as long as the
                        // wrapper, so a pattern rejected once stays silent on later config
                        // updates. Kept entries are the original strings, not the compiled Regex
                        // objects; compiling serves only as a validity check.
                        WildLogger.log(
                            "[Config] invalid config; ignoring the pattern field=$field " +
                                "value=${pattern.take(MAX_REPORTED_PATTERN_LENGTH)} reason=invalid_regex",
                            LogLevel.ERROR
                        )
                        // Reported through analytics only when a reporter was supplied, with the
                        // same excerpt cut to MAX_REPORTED_PATTERN_LENGTH characters as in the
                        // log.
                        analytics?.configInvalid("", field, pattern.take(MAX_REPORTED_PATTERN_LENGTH), "invalid_regex")
                    }
                    null
                }
            )
        }

    override fun monitorFullScreenAd(
        adInfo: WildAdInfo,
        adOpportunity: AdOpportunityParams,
        shownFrom: Activity?,
        displayedAd: Any?
    ) {
        // With AdQuality disabled, the kit is not called at all.
        if (!adQualityConfig.enabled) return
        // Monitoring failures are logged and never abort the ad show.
        val failure = failureOf {
            // The three maps are joined with Kotlin's map plus, so on a key collision
            // internalParams override the opportunity's analytics params, and the AdsView
            // dictionary overrides both.
            manager.monitorAd(
                adUnitId = adInfo.adUnitId,
                adType = adInfo.reportedAdType.toAdQualityAdType(),
                adNetworkName = adInfo.adNetworkName,
                metadata = adOpportunity.analyticsParams(forImpressionEvent = true) +
                    adInfo.internalParams + adOpportunity.getAdsViewParams(adInfo).dictionary,
                activity = shownFrom
            )
            // The displayed ad is recorded only after monitorAd returns, so if monitorAd throws it
            // is never recorded.
            if (displayedAd != null) {
                manager.recordMediationAd(displayedAd, adInfo.adUnitId)
            }
        }
        if (failure != null) {
            WildLogger.log("[Show] ad quality failed to monitor the ad error=${failure.javaClass.simpleName}", LogLevel.ERROR)
        }
    }

    /**
     * Banner counterpart of [monitorFullScreenAd]: the banner's AdsView parameters ride along
     * as additional info and [bannerView] is handed to the kit as the source view.
     */
    override fun monitorBanner(
        adInfo: WildAdInfo,
        opportunity: BannerViewOpportunity,
        bannerView: View,
        displayedAd: Any?
    ) {
        // Gates on the served banner flag, not on the sampled monitorsBanners; the sampling
        // decision reaches the kit only through the provider's isBannerMonitoringEnabled.
        if (!adQualityConfig.enabled || !adQualityConfig.enableBannerMonitoring) return
        val failure = failureOf {
            // internalParams win over the AdsView fields on duplicate keys. A null bidCeiling
            // stays null instead of becoming a string.
            manager.monitorAd(
                adUnitId = adInfo.adUnitId,
                adType = AdQualityAdType.BANNER,
                adNetworkName = adInfo.adNetworkName,
                metadata = AdsViewParams(
                    placementName = opportunity.placementName,
                    placementAdType = opportunity.adType,
                    adNetworkName = adInfo.adNetworkName,
                    adUnitId = adInfo.adUnitId,
                    revenue = adInfo.revenue,
                    mediationId = adInfo.mediationId.toString(),
                    opportunityId = opportunity.id.toString(),
                    reportedAdType = adInfo.reportedAdType,
                    creativeId = adInfo.creativeId,
                    bidCeiling = adInfo.bidCeiling?.toString()
                ).dictionary + adInfo.internalParams,
                bannerView = bannerView
            )
            // Also passes bannerView, which the full-screen call does not.
            if (displayedAd != null) {
                manager.recordMediationAd(displayedAd, adInfo.adUnitId, bannerView)
            }
        }
        if (failure != null) {
            WildLogger.log("[Banner] ad quality failed to monitor the banner error=${failure.javaClass.simpleName}", LogLevel.ERROR)
        }
    }

    /**
     * Closes the ad unit's monitor. A null [bannerView] is a full-screen close; otherwise the
     * close targets that banner. Failures are logged, never thrown.
     */
    override fun recordAdClosed(adUnitId: String, bannerView: View?) {
        // Forwarded whatever the enabled flags say, so a close still reaches the kit after a
        // config update has turned AdQuality off.
        val failure = failureOf {
            manager.recordAdClosed(adUnitId, bannerView)
        }
        if (failure != null) {
            // The log tag follows the same null-versus-view split as the close itself.
            if (bannerView == null) {
                WildLogger.log("[Show] ad quality failed to close the ad error=${failure.javaClass.simpleName}", LogLevel.ERROR)
            } else {
                WildLogger.log("[Banner] ad quality failed to close the banner error=${failure.javaClass.simpleName}", LogLevel.ERROR)
            }
        }
    }

    /**
     * Each set holds keys of the form field, NUL, value that have already been logged and
     * reported. Entries are never removed, so each invalid value is reported at most once per
     * wrapper.
     */
    private val reportedInvalidSamplingRates = mutableSetOf<String>()
    private val reportedInvalidPatterns = mutableSetOf<String>()
    /**
     * Guards isMediationStarting and isMonitoringStarted.
     */
    private val monitoringStartLock = Any()

    /**
     * Returns [rate] when it lies in [0, 1], otherwise [default]. Each invalid (field, value)
     * is logged and reported once.
     */
    private fun validSamplingRate(rate: Double, field: String, default: Double): Double {
        // NaN also falls back to the default. Example: 1.5 for the banner field adds its key and
        // logs; a second config with 1.5 returns the default silently; -0.1 is a new key and logs
        // again.
        if (rate.isNaN() || rate !in 0.0..1.0) {
            if (reportedInvalidSamplingRates.add("$field\u0000$rate")) {
                WildLogger.log("[Config] invalid config; using the default field=$field value=$rate reason=out_of_range_0_to_1", LogLevel.ERROR)
                analytics?.configInvalid("", field, rate.toString(), "out_of_range_0_to_1")
            }
            return default
        }
        return rate
    }

    /** The kit's ad taxonomy for the SDK's ``AdType``. */
    private fun AdType.toAdQualityAdType(): AdQualityAdType =
        when (this) {
            // The when has no else branch, so a new AdType value must be mapped here before this
            // compiles.
            AdType.INTERSTITIAL -> AdQualityAdType.INTERSTITIAL
            AdType.REWARDED -> AdQualityAdType.REWARDED
            AdType.BANNER -> AdQualityAdType.BANNER
        }

    /**
     * Worked examples for analyticsValue: 1.0E-5 becomes "0.00001", 100.0 becomes "100" and 2.5
     * stays "2.5"; non-Double values, integers included, use toString.
     */
    private companion object {
        /**
         * Names the banner monitoring sampling rate field in invalid-config logs and reports.
         */
        const val SAMPLING_RATE_FIELD = "adQualityConfig.bannerMonitoringSamplingRate"
        const val CREATIVE_CAPTURE_SAMPLING_RATE_FIELD = "adQualityConfig.creativeCaptureSamplingRate"
        // Caps the excerpt of an invalid pattern that is logged and reported.
        const val MAX_REPORTED_PATTERN_LENGTH = 100

        /** Maps the kit's four log levels onto the SDK's log levels. */
        fun AdQualityLogLevel.toLogLevel(): LogLevel =
            when (this) {
                AdQualityLogLevel.DEBUG -> LogLevel.DEBUG
                AdQualityLogLevel.INFO -> LogLevel.INFO
                AdQualityLogLevel.WARNING -> LogLevel.WARNING
                AdQualityLogLevel.ERROR -> LogLevel.ERROR
            }

        /** Flattens an analytics value to a string; doubles become plain decimals without trailing zeros. */
        fun analyticsValue(value: Any?): String =
            when (value) {
                // Plain notation instead of the scientific form large or small magnitudes would get.
                is Double -> BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
                else -> value.toString()
            }
    }
}
