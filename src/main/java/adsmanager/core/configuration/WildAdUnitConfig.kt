/*
 * Holds serializable settings for a simulated ad unit: whether it is enabled or playable, which
 * network and revenue it reports, how long loading and showing wait, whether either fails, and how
 * long display lasts before close. Every field is nullable, so serialized data may carry explicit
 * nulls. A field left out takes its constructor default, while an explicit null is resolved by the
 * matching WithFallback accessor.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import adsmanager.core.api.AdTypeSerializer
import kotlinx.serialization.Serializable

/**
 * Configuration object for ad unit shim.
 */
@Serializable
data class WildAdUnitConfig(
    val adUnitId: String,
    @Serializable(with = AdTypeSerializer::class)
    val adType: AdType,
    val revenue: Double? = null,
    val isEnabled: Boolean? = true,
    val isPlayable: Boolean? = false,
    val networkName: String? = "testNetwork",
    // Load config
    val loadDelayMs: Long? = 100L,
    val shouldDelayLoad: Boolean? = true,
    val shouldFailLoad: Boolean? = false,
    // Show config
    val showDelayMs: Long? = 100L,
    val shouldDelayShow: Boolean? = true,
    val shouldFailShow: Boolean? = false,
    // Close config
    val showDurationMs: Long? = 500L,
    val shouldSkipClose: Boolean? = false,
) {
    // safe accessors with default values
    fun isEnabledWithFallback(): Boolean = isEnabled ?: true

    fun isPlayableWithFallback(): Boolean = isPlayable ?: false

    fun shouldSkipCloseWithFallback(): Boolean = shouldSkipClose ?: false

    /**
     * Revenue has no constructor default, so unless it is set this always returns 0.001.
     */
    fun revenueWithFallback(): Double = revenue ?: 0.001

    fun networkNameWithFallback(): String = networkName ?: "testNetwork"

    fun loadDelayMsWithFallback(): Long = loadDelayMs ?: 100L

    fun shouldDelayLoadWithFallback(): Boolean = shouldDelayLoad ?: true

    fun shouldFailLoadWithFallback(): Boolean = shouldFailLoad ?: false

    fun showDelayMsWithFallback(): Long = showDelayMs ?: 100L

    fun shouldDelayShowWithFallback(): Boolean = shouldDelayShow ?: true

    fun shouldFailShowWithFallback(): Boolean = shouldFailShow ?: false

    /**
     * Both an omitted and a null duration resolve to 500 ms.
     */
    fun showDurationMsWithFallback(): Long = showDurationMs ?: 500L
}
