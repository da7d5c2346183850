/*
 * Which analytics events telemetry counts, and how: the metric each one feeds, its fixed tags, the
 * event params that become tags, and the param holding a duration for the latency histogram.
 * Only the initialization events the code names (wildlife.ads.sdk.init) are counted.
 */
package adsmanager.core.telemetry

class TelemetryEvent(
    val metric: String,
    val isInitEvent: Boolean,
    val fixedTags: Map<String, String>,
    val tagParams: List<String>,
    val durationParam: String?,
    val durationMetric: String?,
) {
    fun tagFor(param: String, raw: String): Pair<String, String> = param to TelemetryTags.value(raw)

    companion object {
        private const val INIT = "wildlife.ads.sdk.init"

        private val events = mapOf(
            "ads:initialization-success" to TelemetryEvent(
                INIT, true, mapOf("outcome" to "success"), listOf("config_source", "start_mediation"),
                "initialization_duration", "$INIT.duration_ms",
            ),
            "ads:initialization-fail" to TelemetryEvent(
                INIT, true, mapOf("outcome" to "fail"), listOf("failure_reason", "start_mediation"),
                "initialization_duration", "$INIT.duration_ms",
            ),
        )

        fun forAnalyticsEvent(name: String): TelemetryEvent? = events[name]
    }
}
