/*
 * What the debug screens show of the banner-adjusted and duration-adjusted strategies.
 */
package adsmanager.core.debug

import adsmanager.core.analytics.BannerAdjustedReport
import adsmanager.core.analytics.DurationAdjustedReport
import adsmanager.core.configuration.CostAdjustedConfig
import adsmanager.core.configuration.DurationAdjustedConfig

/**
 * Both configs are always present, while each report is nullable, so a debug screen must handle a
 * missing report per ad type. The duration strategy has an interstitial report only.
 */
data class BannerAdjustedDebugSnapshot(
    val costConfig: CostAdjustedConfig,
    val interstitialCost: BannerAdjustedReport?,
    val rewardedCost: BannerAdjustedReport?,
    val durationConfig: DurationAdjustedConfig,
    val interstitialDuration: DurationAdjustedReport?,
)
