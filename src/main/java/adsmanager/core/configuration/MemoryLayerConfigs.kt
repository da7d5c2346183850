/*
 * The two layers of MemoryLimitsConfig: a cap on cached ads by total device RAM and by free RAM.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import kotlinx.serialization.Serializable

@Serializable
data class TotalMemoryLimitsConfig(
    val enabled: Boolean = false,
    val steps: List<FreeMemoryLimitStep> = emptyList(),
) {
    /** The cap of the first step whose upToMb covers [memoryMb], or null above every step. */
    fun maxCachedAds(adType: AdType, memoryMb: Long): Int? = steps.sortedBy { it.upToMb }.firstOrNull { memoryMb <= it.upToMb }?.maxCachedAds
}

@Serializable
data class FreeMemoryLimitsConfig(
    val enabled: Boolean = false,
    val steps: List<FreeMemoryLimitStep> = emptyList(),
) {
    /** The cap of the first step whose upToMb covers [memoryMb], or null above every step. */
    fun maxCachedAds(adType: AdType, memoryMb: Long): Int? = steps.sortedBy { it.upToMb }.firstOrNull { memoryMb <= it.upToMb }?.maxCachedAds
}
