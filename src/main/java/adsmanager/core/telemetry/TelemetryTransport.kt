/*
 * Sends OTLP/HTTP JSON to the collector. Metrics go to the configured collector URL; logs go to
 * the logs path next to it (".../v1/metrics" becomes ".../v1/logs"). A 2xx answer is Delivered,
 * a client error other than 408/429 is Rejected (retrying would not help), anything else is
 * retryable.
 */
package adsmanager.core.telemetry

import adsmanager.core.utils.postJson

interface TelemetryTransport {
    fun postMetrics(url: String, body: String): TelemetryExportResult

    fun postLogs(body: String): TelemetryExportResult
}

sealed class TelemetryExportResult {
    object Delivered : TelemetryExportResult()
    data class Rejected(val status: Int) : TelemetryExportResult()
    data class Retryable(val reason: String) : TelemetryExportResult()
}

class OtlpHttpTransport : TelemetryTransport {
    /** The last collector URL metrics were posted to; the logs endpoint sits beside it. */
    @Volatile private var metricsUrl: String? = null

    override fun postMetrics(url: String, body: String): TelemetryExportResult {
        metricsUrl = url
        return post(url, body)
    }

    override fun postLogs(body: String): TelemetryExportResult {
        val url = metricsUrl ?: return TelemetryExportResult.Retryable("no collector url yet")
        val logsUrl = if (url.contains("v1/metrics")) url.replace("v1/metrics", "v1/logs") else url.trimEnd('/') + "/v1/logs"
        return post(logsUrl, body)
    }

    private fun post(url: String, body: String): TelemetryExportResult {
        if (url.isBlank()) return TelemetryExportResult.Retryable("no collector url")
        return try {
            val status = postJson(url, body, TIMEOUT_MS)
            when {
                status in 200..299 -> TelemetryExportResult.Delivered
                status in 400..499 && status != 408 && status != 429 -> TelemetryExportResult.Rejected(status)
                else -> TelemetryExportResult.Retryable("http $status")
            }
        } catch (e: Exception) {
            TelemetryExportResult.Retryable(e.javaClass.simpleName)
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
