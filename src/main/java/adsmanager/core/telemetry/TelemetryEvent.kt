/*
 * Which analytics events telemetry counts, and how: the metric each one feeds, its fixed tags, the
 * event params that become tags, and the param holding a duration for the latency histogram.
 * Initialization events are counted whenever init events are on; the others are sampled.
 */
package adsmanager.core.telemetry

class TelemetryEvent(
    val metric: String,
    val isInitEvent: Boolean,
    val fixedTags: Map<String, String>,
    val tagParams: List<String>,
    val durationParam: String? = null,
    val durationMetric: String? = null,
) {
    fun tagFor(param: String, raw: String): Pair<String, String> = param to TelemetryTags.value(raw)

    companion object {
        private const val INIT = "wildlife.ads.sdk.init"
        private const val MEDIATION_INIT = "wildlife.ads.sdk.mediation_init"
        private const val VIEW = "wildlife.ads.sdk.view"

        private val events = mapOf(
            "ads:initialization-success" to TelemetryEvent(
                INIT, true, mapOf("outcome" to "success"), listOf("config_source", "start_mediation"),
                "initialization_duration", "$INIT.duration_ms",
            ),
            "ads:initialization-fail" to TelemetryEvent(
                INIT, true, mapOf("outcome" to "fail"), listOf("failure_reason", "start_mediation"),
                "initialization_duration", "$INIT.duration_ms",
            ),
            "ads:mediation-initialization-success" to TelemetryEvent(
                MEDIATION_INIT, true, mapOf("outcome" to "success"), listOf("mediation"),
                "mediation_initialization_duration", "$MEDIATION_INIT.duration_ms",
            ),
            "ads:mediation-initialization-fail" to TelemetryEvent(
                MEDIATION_INIT, true, mapOf("outcome" to "fail"), listOf("mediation", "error_code"),
                "mediation_initialization_duration", "$MEDIATION_INIT.duration_ms",
            ),
            "ads:view-start" to TelemetryEvent(VIEW, false, mapOf("outcome" to "start"), listOf("mediation", "placement_ad_type")),
            "ads:view-fail" to TelemetryEvent(VIEW, false, mapOf("outcome" to "fail"), listOf("mediation", "error_code")),
            "ads:no-fill" to TelemetryEvent(VIEW, false, mapOf("outcome" to "no_fill"), listOf("reason")),
        )

        fun forAnalyticsEvent(name: String): TelemetryEvent? = events[name]
    }
}
