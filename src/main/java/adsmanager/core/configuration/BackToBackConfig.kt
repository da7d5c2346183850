/*
 * Declares a serializable settings record whose fields all have defaults except enabled; blocked
 * networks are stored as name strings and converted to AdNetwork values on each call.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdNetwork
import kotlinx.serialization.Serializable

@Serializable
data class BackToBackConfig(
    val enabled: Boolean,
    val thresholdType: SwapThresholdType = SwapThresholdType.PERCENTAGE,
    val adsAmount: Int = 2,
    val secondsToSkip: Int = 5,
    val forceCloseDelaySeconds: Int = 35,
    val fixedThresholdValue: Double = 0.01,
    val percentageThresholdValue: Double = 0.15,
    val blockedAdNetworkNames: List<String> = emptyList(),
    val allowRewardedAds: Boolean = false,
    val weight: Double = 1.0,
) {
    /**
     * Maps names in list order, so duplicates are kept and an empty list gives an empty result.
     */
    fun blockedAdNetworks(): List<AdNetwork> = blockedAdNetworkNames.map { AdNetwork.fromString(it) }
}
