/*
 * The settings every full-screen (interstitial or rewarded) placement has.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdNetwork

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

    /** Force close is on and the ad's network is not among the blocked names. */
    fun isForceCloseAllowed(adNetwork: AdNetwork): Boolean =
        forceCloseEnabled && forceCloseBlockedAdNetworkNames.none { AdNetwork.fromString(it) == adNetwork }
}
