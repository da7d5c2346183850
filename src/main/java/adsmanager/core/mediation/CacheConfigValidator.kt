/*
 * Checks the effective cache settings field by field and replaces each out-of-range value with the
 * matching field of a fresh CacheConfig. Every replaced value is logged as an error and reported
 * to analytics under the mediation's id. The checks are independent, so one call can reset several
 * fields.
 */
package adsmanager.core.mediation

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.utils.WildLogger

/** Resolves the cache settings once per initialization; out-of-range values fall back to the default. */
internal object CacheConfigValidator {
    fun resolve(adsConfig: WildAdsConfig, mediationId: MediationId, analytics: IAnalyticsReporter): CacheConfig {
        val config = adsConfig.effectiveCacheConfig()
        val defaults = CacheConfig()
        fun invalid(field: String, value: Any, reason: String) {
            WildLogger.log("[Config] invalid config; using the default field=$field value=$value reason=$reason", LogLevel.ERROR)
            analytics.configInvalid(mediationId.toString(), field, value.toString(), reason)
        }
        // Each fix copies from resolved rather than config, so earlier replacements survive. The
        // tests still read config, so a field that was reset is never tested again.
        var resolved = config
        if (config.maxParallelLoads < 1) {
            invalid("maxParallelLoads", config.maxParallelLoads, "below 1")
            resolved = resolved.copy(maxParallelLoads = defaults.maxParallelLoads)
        }
        if (config.serialInitialLoadCount < 0) {
            invalid("serialInitialLoadCount", config.serialInitialLoadCount, "negative")
            resolved = resolved.copy(serialInitialLoadCount = defaults.serialInitialLoadCount)
        }
        if (config.hybridImmediateRetryWindow < 0) {
            invalid("hybridImmediateRetryWindow", config.hybridImmediateRetryWindow, "negative")
            resolved = resolved.copy(hybridImmediateRetryWindow = defaults.hybridImmediateRetryWindow)
        }
        // Base delay and cap are reset as a pair. For example, base 500 with cap 200 fails the
        // second test, and both fields then take their defaults.
        if (config.hybridRetryBaseDelayMs <= 0 || config.hybridRetryMaxDelayMs < config.hybridRetryBaseDelayMs) {
            invalid("hybridRetryBaseDelayMs", config.hybridRetryBaseDelayMs, "not positive or above the cap")
            resolved = resolved.copy(
                hybridRetryBaseDelayMs = defaults.hybridRetryBaseDelayMs,
                hybridRetryMaxDelayMs = defaults.hybridRetryMaxDelayMs,
            )
        }
        return resolved
    }
}
