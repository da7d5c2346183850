/*
 * Holds the settings for one rewarded ad placement, with its own option for falling back to an
 * interstitial.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Every parameter has a default, so an empty payload decodes to a placement that is enabled and
 * shown on the first session and to paying users. It has a 10-per-day cap that is switched off,
 * swap and back-to-back disabled, and force close off with a 35-second delay. Because force close
 * is off by default, isForceCloseAllowed returns false until the payload enables it.
 * enableFallbackToInterstitial is the only field outside IFullScreenPlacementConfig.
 */
@Serializable
data class RewardedPlacementConfig(
    override val enabled: Boolean = true,
    override val maxImpressionsPerDay: Int = 10,
    override val maxImpressionsPerDayEnabled: Boolean = false,
    override val enabledOnFirstSession: Boolean = true,
    override val enabledForPayingUser: Boolean = true,
    override val triggerWhenBackFromBackground: Boolean = false,
    override val minTimeOnBackground: Int = 120,
    override val minIntervalBetweenImpressions: Int = 0,
    override val shouldResetImpressionTimer: Boolean = true,
    override val enableTimerBetweenImpressions: Boolean = false,
    override val adTypeSwapConfig: AdSwapConfig = AdSwapConfig(false),
    override val backToBackConfig: BackToBackConfig = BackToBackConfig(false),
    val enableFallbackToInterstitial: Boolean = false,
    override val delayToShowAd: Int = 0,
    override val forceCloseEnabled: Boolean = false,
    override val forceCloseDelaySeconds: Int = 35,
    override val forceCloseBlockedAdNetworkNames: List<String> = emptyList(),
) : IFullScreenPlacementConfig
