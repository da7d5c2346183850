/*
 * Answers the kit's configuration queries from one served config. Each getter reads the config
 * captured at construction, so a later served config takes effect only when the wrapper installs a
 * new provider. The banner decision, creative capture rate and patterns are fixed values computed
 * by the wrapper.
 */
package adsmanager.core.adquality

import adsmanager.core.adqualitykit.config.AdQualityConfigurationProvider
import adsmanager.core.configuration.AdQualityConfig

/**
 * The engine's configuration surface, answered from the served ``AdQualityConfig``. The
 * banner sampling decision and the creative capture rate are made by the wrapper and handed
 * in, as are the auto-redirect patterns, already filtered to those that compile.
 */
internal class ServedConfigurationProvider(
    private val config: AdQualityConfig,
    // The wrapper's sampling decision for banner monitoring under this config.
    private val monitorsBanners: Boolean,
    override val creativeCaptureSamplingRate: Double,
    override val autoRedirectBlocklistPatterns: List<String>,
    override val autoRedirectAllowlistPatterns: List<String>
) : AdQualityConfigurationProvider {
    /**
     * Mirrors the same enabled flag that gates the wrapper's monitor calls.
     */
    override val isEnabled: Boolean get() = config.enabled
    override val isWebViewMonitoringEnabled: Boolean get() = config.enableWebViewMonitoring
    override val isExternalNavigationMonitoringEnabled: Boolean get() = config.enableExternalNavigationMonitoring
    override val isOverlayMonitoringEnabled: Boolean get() = config.enableOverlayMonitoring
    // Banner monitoring follows the wrapper's flag-and-sampling decision; the other banner
    // flags are served as configured.
    override val isBannerMonitoringEnabled: Boolean get() = monitorsBanners
    /**
     * These banner sub-flags are served without the sampling decision, so they can read true while
     * isBannerMonitoringEnabled is false.
     */
    override val isBannerWebViewMonitoringEnabled: Boolean get() = config.enableBannerWebViewMonitoring
    override val isBannerAdNetworkSignalsEnabled: Boolean get() = config.enableBannerAdNetworkSignals
    override val isBannerRefreshEventsEnabled: Boolean get() = config.enableBannerRefreshEvents
    // Auto-redirect detection also requires the banner monitoring flag.
    override val isAutoRedirectDetectionEnabled: Boolean
        get() = config.enableBannerMonitoring && config.enableAutoRedirectDetection
    override val isAutoRedirectBlockingEnabled: Boolean get() = config.enableAutoRedirectBlocking
    override val isAdvertiserReportingEnabled: Boolean get() = config.enableAdvertiserReporting
    /**
     * The flag is served raw; when it is false, the wrapper has already set
     * creativeCaptureSamplingRate to 0.0.
     */
    override val isCreativeCaptureEnabled: Boolean get() = config.enableCreativeCapture
    override val isCreativeCaptureViewReadingEnabled: Boolean get() = config.enableCreativeCaptureViewReading
    override val isAnalyticsAdvertisedAppFoundEnabled: Boolean get() = config.enableAnalyticsAdvertisedAppFound
    override val isAnalyticsStoreNavigationEnabled: Boolean get() = config.enableAnalyticsStoreNavigation
    override val isAnalyticsQualitySummaryEnabled: Boolean get() = config.enableAnalyticsQualitySummary
    /**
     * The script and URL parsing patterns pass through as served; only the auto-redirect lists are
     * filtered by the wrapper.
     */
    override val urlExtractionScript: String get() = config.urlExtractionScript
    override val urlParsingPatternsWithSources: Map<String, String> get() = config.urlParsingPatternsWithSources
}
