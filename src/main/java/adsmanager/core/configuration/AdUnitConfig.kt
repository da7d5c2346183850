/*
 * One mediation ad unit named in a config.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class AdUnitConfig(
    val adUnitId: String,
    val isEnabled: Boolean = true,
    val isEnabledWithBidFloor: Boolean = true,
)
