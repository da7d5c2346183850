/*
 * Holds the serializable settings of the SDK's own test mediations (HEADLESS, TEST_MEDIATION):
 * whether initialization waits or fails, and the simulated ad units per format, keyed by ad-unit
 * id. Every field is nullable; the WithFallback accessors resolve a null.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import kotlinx.serialization.Serializable

@Serializable
data class WildMediationConfig(
    val shouldDelayInit: Boolean? = true,
    val initDelayMs: Long? = 100L,
    val shouldFailInit: Boolean? = false,
    val bannerAdUnits: Map<String, WildAdUnitConfig>? = null,
    val interstitialAdUnits: Map<String, WildAdUnitConfig>? = null,
    val rewardedAdUnits: Map<String, WildAdUnitConfig>? = null,
) {
    fun shouldDelayInitWithFallback(): Boolean = shouldDelayInit ?: true
    fun initDelayMsWithFallback(): Long = initDelayMs ?: 100L
    fun shouldFailInitWithFallback(): Boolean = shouldFailInit ?: false
    fun bannerAdUnitsWithFallback(): Map<String, WildAdUnitConfig> = bannerAdUnits ?: DEFAULT_BANNERS
    fun interstitialAdUnitsWithFallback(): Map<String, WildAdUnitConfig> = interstitialAdUnits ?: DEFAULT_INTERSTITIALS
    fun rewardedAdUnitsWithFallback(): Map<String, WildAdUnitConfig> = rewardedAdUnits ?: DEFAULT_REWARDED

    companion object {
        private val DEFAULT_BANNERS = mapOf("test-banner" to WildAdUnitConfig("test-banner", AdType.BANNER, revenue = 0.001))
        private val DEFAULT_INTERSTITIALS = mapOf("test-interstitial" to WildAdUnitConfig("test-interstitial", AdType.INTERSTITIAL, revenue = 0.01))
        private val DEFAULT_REWARDED = mapOf("test-rewarded" to WildAdUnitConfig("test-rewarded", AdType.REWARDED, revenue = 0.02))

        @JvmField
        val DEFAULT = WildMediationConfig()
    }
}
