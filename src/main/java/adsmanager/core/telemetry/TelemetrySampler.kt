/*
 * Sampling and config resolution for telemetry: a rate in 0..1 is rolled against a random number,
 * and a served TelemetryConfig is brought into its valid ranges, each repair reported as invalid
 * config.
 */
package adsmanager.core.telemetry

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.configuration.TelemetryConfig
import kotlin.random.Random

class TelemetrySampler(private val random: Random = Random.Default) {
    /**
     * A rate of 0 or below never samples and draws nothing; nextDouble lies in [0, 1), so a rate
     * of 1 always samples and 0.25 samples about a quarter of calls.
     */
    fun isSampledIn(rate: Double): Boolean = rate > 0.0 && random.nextDouble() < rate
}

object TelemetryConfigValidator {
    private const val MIN_FLUSH_INTERVAL_MS = 1_000L

    fun resolve(config: TelemetryConfig, analytics: IAnalyticsReporter?): TelemetryConfig {
        // Reports only when a reporter is given, with an empty mediation and the field under
        // telemetryConfig; repairs apply either way.
        fun invalid(field: String, value: Any, reason: String) =
            analytics?.configInvalid(mediation = "", field = "telemetryConfig.$field", value = value.toString(), reason = reason)

        // Each check reads the served config and copies onto resolved, so repairs accumulate:
        // eventSamplingRate 1.5 and flushIntervalMs 200 resolve to 1.0 and 1000, with two reports.
        var resolved = config
        if (config.eventSamplingRate !in 0.0..1.0) {
            invalid("eventSamplingRate", config.eventSamplingRate, "out_of_range_0_to_1")
            resolved = resolved.copy(eventSamplingRate = config.eventSamplingRate.coerceIn(0.0, 1.0))
        }
        if (config.detailSamplingRate !in 0.0..1.0) {
            invalid("detailSamplingRate", config.detailSamplingRate, "out_of_range_0_to_1")
            resolved = resolved.copy(detailSamplingRate = config.detailSamplingRate.coerceIn(0.0, 1.0))
        }
        if (config.flushIntervalMs < MIN_FLUSH_INTERVAL_MS) {
            invalid("flushIntervalMs", config.flushIntervalMs, "below_minimum")
            resolved = resolved.copy(flushIntervalMs = MIN_FLUSH_INTERVAL_MS)
        }
        // Zero or negative values become 1.
        if (config.maxSeriesPerSession < 1) {
            invalid("maxSeriesPerSession", config.maxSeriesPerSession, "below_minimum")
            resolved = resolved.copy(maxSeriesPerSession = 1)
        }
        return resolved
    }
}
