package adsmanager.core.mediation

import adsmanager.core.configuration.CacheConfig
import kotlin.math.min

/**
 * Retry delays of the hybrid loader, from [CacheConfig]: the first
 * [CacheConfig.hybridImmediateRetryWindow] retries run at once; later ones wait the fixed delay,
 * or, when it is -1, an exponential backoff from the base delay up to the cap. A connection error
 * goes straight to the backoff when [CacheConfig.hybridNetworkErrorSkipsFixedDelay] is set.
 */
class HybridRetryPolicy(private val config: CacheConfig) {
    fun nextCooldownMs(retryCount: Int, isConnectionError: Boolean): Long {
        val skipsWindow = isConnectionError && config.hybridNetworkErrorSkipsFixedDelay
        if (!skipsWindow) {
            if (retryCount <= config.hybridImmediateRetryWindow) return 0L
            if (config.hybridFixedRetryDelayMs >= 0) return config.hybridFixedRetryDelayMs
        }
        val firstBackoff = if (skipsWindow) 1 else config.hybridImmediateRetryWindow + 1
        val exponent = (retryCount - firstBackoff).coerceIn(0, 20)
        return min(config.hybridRetryBaseDelayMs shl exponent, config.hybridRetryMaxDelayMs)
    }
}
