/*
 * Holds the ad quality monitoring settings as one immutable, serializable value: a master enabled
 * flag that defaults to false, per-feature switches, sampling rates, redirect lists, reporting
 * endpoint and timeout, and script and pattern strings.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any key missing from the input with
 * that default instead of failing; an empty object gives a banner sampling rate of 1.0 and a
 * creative capture rate of 0.10.
 */
@Serializable
data class AdQualityConfig(
    val enabled: Boolean = false,
    val enableWebViewMonitoring: Boolean = true,
    val enableExternalNavigationMonitoring: Boolean = true,
    val enableOverlayMonitoring: Boolean = true,
    val enableBannerMonitoring: Boolean = false,
    val enableBannerWebViewMonitoring: Boolean = true,
    val enableBannerAdNetworkSignals: Boolean = true,
    val enableBannerRefreshEvents: Boolean = true,
    /** Sampling probability [0…1] for banner monitoring. */
    val bannerMonitoringSamplingRate: Double = 1.0,
    /** Auto-redirect detection; off unless enabled by config. */
    val enableAutoRedirectDetection: Boolean = false,
    val enableAutoRedirectBlocking: Boolean = false,
    val autoRedirectBlocklist: List<String> = emptyList(),
    val autoRedirectAllowlist: List<String> = emptyList(),
    val enableAdvertiserReporting: Boolean = true,
    val enableAnalyticsAdvertisedAppFound: Boolean = true,
    val enableAnalyticsStoreNavigation: Boolean = true,
    val enableAnalyticsQualitySummary: Boolean = true,
    val enableReporting: Boolean = false,
    val reportingURL: String = "",
    val reportingTimeoutSeconds: Double = 10.0,
    val urlExtractionScript: String = "",
    val urlParsingPatternsWithSources: Map<String, String> = emptyMap(),
    // Opt-in creative capture; off unless enabled by config.
    val enableCreativeCapture: Boolean = false,
    val creativeCaptureSamplingRate: Double = 0.10,
    val enableCreativeCaptureViewReading: Boolean = false
)
