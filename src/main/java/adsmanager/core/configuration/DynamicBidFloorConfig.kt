/*
 * DYNAMIC bid floor: floor = base eCPM × gain × decay^retry, up to maxRetries retries.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class DynamicBidFloorConfig(
    val gain: Double = 1.0,
    val decay: Double = 0.5,
    val maxRetries: Int = 3,
)
