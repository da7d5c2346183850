/*
 * Holds the ad cache settings as one immutable, serializable value: auto-caching switches, phased
 * initial loading, the hybrid retry schedule, load concurrency and nested memory limits. Every
 * property has a default, so CacheConfig() alone gives a complete configuration, and callers
 * change single settings through the data class copy instead of mutation.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin builds a serializer from the constructor properties, and
 * properties absent from decoded input take their defaults. MemoryLimitsConfig must itself be
 * serializable for this class to compile. This class applies no range checks, so consumers get
 * values exactly as constructed or decoded.
 */
@Serializable
data class CacheConfig(
    // Auto-cache configuration
    val autoCacheVideoAds: Boolean = true, // Auto-cache video ads; on by default.
    val autoCacheBanner: Boolean = true,

    // Phased initial loading
    /**
     * When enabled, the first [serialInitialLoadCount] items load serially (one at a time)
     * for the initial ad load, then subsequent loads use parallel loading.
     */
    val phasedInitialLoad: Boolean = true,

    /**
     * Number of consecutive no-fill/failure attempts that should retry immediately.
     *
     * Attempts beyond this threshold use exponential backoff.
     */
    val hybridImmediateRetryWindow: Int = 10, // Immediate retry window for hybrid strategies (attempts 1-N).

    /**
     * Fixed retry delay in milliseconds applied after the immediate window.
     *
     * Set to `-1` to use the adaptive exponential backoff even after the immediate window.
     */
    val hybridFixedRetryDelayMs: Long = -1L, // Use adaptive delay by default (-1)

    /**
     * When true, network-connectivity failures skip the fixed/immediate window and
     * go directly to exponential backoff.
     *
     * When disabled (default), network errors use the same fixed delay as other failures.
     */
    val hybridNetworkErrorSkipsFixedDelay: Boolean = false,

    /**
     * Base delay in milliseconds for adaptive exponential backoff.
     */
    val hybridRetryBaseDelayMs: Long = 5000L, // 5s base for adaptive retry

    /**
     * Maximum retry delay cap in milliseconds for adaptive exponential backoff.
     */
    val hybridRetryMaxDelayMs: Long = 60000L, // 60s cap

    // Request management
    /**
     * Number of items to load serially at startup when [phasedInitialLoad] is enabled.
     * After this many items are loading, subsequent items load in parallel.
     */
    val serialInitialLoadCount: Int = 1,

    /**
     * Maximum number of concurrent ad load operations.
     */
    val maxParallelLoads: Int = 2,

    // Default memory limits
    val memoryLimits: MemoryLimitsConfig = MemoryLimitsConfig()
)
