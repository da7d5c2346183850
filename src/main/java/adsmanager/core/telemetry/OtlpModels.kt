/*
 * The OTLP/HTTP JSON shapes telemetry sends: metrics (sums and histograms) and log records, each
 * under one resource and one scope. Times are nanoseconds as decimal strings, counts as strings.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

/**
 * Only string values exist here, so every attribute and every log body goes out as text.
 */
@Serializable
data class OtlpAnyValue(val stringValue: String)

@Serializable
data class OtlpAttribute(val key: String, val value: OtlpAnyValue)

@Serializable
data class OtlpResource(val attributes: List<OtlpAttribute>)

/**
 * The nesting runs resource, then scope, then records, so one request can carry several resources.
 */
@Serializable
data class OtlpLogsRequest(val resourceLogs: List<OtlpResourceLogs>)

@Serializable
data class OtlpResourceLogs(val resource: OtlpResource, val scopeLogs: List<OtlpScopeLogs>)

@Serializable
data class OtlpScopeLogs(val logRecords: List<OtlpLogRecord>)

@Serializable
data class OtlpLogRecord(
    val timeUnixNano: String,
    val observedTimeUnixNano: String,
    val body: OtlpAnyValue,
    val attributes: List<OtlpAttribute>,
)

@Serializable
data class OtlpMetricsRequest(val resourceMetrics: List<OtlpResourceMetrics>)

@Serializable
data class OtlpResourceMetrics(val resource: OtlpResource, val scopeMetrics: List<OtlpScopeMetrics>)

@Serializable
data class OtlpScopeMetrics(val metrics: List<OtlpMetric>)

/**
 * A metric fills either sum or histogram and leaves the other null; unit is empty unless given.
 */
@Serializable
data class OtlpMetric(
    val name: String,
    val unit: String = "",
    val sum: OtlpSum? = null,
    val histogram: OtlpHistogram? = null,
)

/**
 * A sum is monotonic unless told otherwise; its points hold their count as a decimal string in
 * asInt.
 */
@Serializable
data class OtlpSum(
    val dataPoints: List<OtlpNumberDataPoint>,
    val aggregationTemporality: Int = 1,
    val isMonotonic: Boolean = true,
)

@Serializable
data class OtlpNumberDataPoint(
    val attributes: List<OtlpAttribute>,
    val startTimeUnixNano: String,
    val timeUnixNano: String,
    val asInt: String,
)

@Serializable
data class OtlpHistogram(val dataPoints: List<OtlpHistogramDataPoint>, val aggregationTemporality: Int = 1)

/**
 * Under OTLP, bucketCounts has one entry more than explicitBounds, the last counting values above
 * the highest bound; counts are strings while sum is a Double.
 */
@Serializable
data class OtlpHistogramDataPoint(
    val attributes: List<OtlpAttribute>,
    val startTimeUnixNano: String,
    val timeUnixNano: String,
    val count: String,
    val sum: Double,
    val bucketCounts: List<String>,
    val explicitBounds: List<Double>,
)
