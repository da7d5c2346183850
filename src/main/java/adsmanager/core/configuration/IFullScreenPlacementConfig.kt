/*
 * The settings every full-screen (interstitial or rewarded) placement has.
 */
package adsmanager.core.configuration

interface IFullScreenPlacementConfig {
    val enabled: Boolean
    val maxImpressionsPerDay: Int
    val maxImpressionsPerDayEnabled: Boolean
    val enabledOnFirstSession: Boolean
    val enabledForPayingUser: Boolean
    val triggerWhenBackFromBackground: Boolean
    val minTimeOnBackground: Int
    val minIntervalBetweenImpressions: Int
    val shouldResetImpressionTimer: Boolean
    val enableTimerBetweenImpressions: Boolean
    val adTypeSwapConfig: AdSwapConfig
    val backToBackConfig: BackToBackConfig
    val delayToShowAd: Int
    val forceCloseEnabled: Boolean
    val forceCloseDelaySeconds: Int
    val forceCloseBlockedAdNetworkNames: List<String>
}
