/*
 * Serializable step pairing upToMb with maxCachedAds; neither field has a default.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class FreeMemoryLimitStep(
    val upToMb: Long,
    val maxCachedAds: Int
)
