/*
 * Nefta insight settings: app id, whether floors are optimized, and the timeouts of its calls.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class NeftaOptimizationType { NONE, OPTIMIZED }

@Serializable
data class NeftaConfig(
    val enabled: Boolean = false,
    val appId: String = "",
    val optimizationType: NeftaOptimizationType = NeftaOptimizationType.NONE,
    val insightTimeoutMs: Long = 1_000L,
    val retryDelayMs: Long = 5_000L,
    val trackReleaseTimeoutMs: Long = 1_000L,
)
