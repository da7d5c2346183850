/*
 * The series store's building blocks: a series key (metric plus tags), governed tag values,
 * latency histograms with fixed millisecond bounds, and the wire snapshot that is flushed or
 * spooled, whose keys are the series keys encoded as strings.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

data class TelemetrySeriesKey(val metric: String, val tags: Map<String, String>) {
    companion object {
        fun of(metric: String, tagKey: String, tagValue: String) = TelemetrySeriesKey(metric, mapOf(tagKey to tagValue))
    }
}

/** Tag values are kept short and to a safe alphabet, so series stay bounded and keys encodable. */
object TelemetryTags {
    private const val MAX_CHARS = 64
    private val disallowed = Regex("[^A-Za-z0-9_.:\\-]")

    fun value(raw: String): String =
        raw.trim().take(MAX_CHARS).replace(disallowed, "_").ifEmpty { "unknown" }
}

@Serializable
data class TelemetryHistogram(val count: Long, val sum: Long, val buckets: List<Long>) {
    fun record(valueMs: Long): TelemetryHistogram {
        val index = BOUNDS_MS.indexOfFirst { valueMs <= it }.let { if (it < 0) BOUNDS_MS.size else it }
        return TelemetryHistogram(count + 1, sum + valueMs, buckets.mapIndexed { i, n -> if (i == index) n + 1 else n })
    }

    operator fun plus(other: TelemetryHistogram) =
        TelemetryHistogram(count + other.count, sum + other.sum, buckets.zip(other.buckets) { a, b -> a + b })

    companion object {
        val BOUNDS_MS: List<Long> = listOf(50, 100, 250, 500, 1_000, 2_500, 5_000, 10_000, 30_000, 60_000)
        val EMPTY = TelemetryHistogram(0, 0, List(BOUNDS_MS.size + 1) { 0L })
    }
}

@Serializable
data class TelemetrySnapshot(
    val windowStartMs: Long,
    val windowEndMs: Long,
    val counts: Map<String, Long>,
    val histograms: Map<String, TelemetryHistogram>,
) {
    companion object {
        /** Sums two snapshots; the window spans both. Null when both are null. */
        fun merge(a: TelemetrySnapshot?, b: TelemetrySnapshot?): TelemetrySnapshot? {
            if (a == null || b == null) return a ?: b
            val counts = a.counts.toMutableMap()
            b.counts.forEach { (k, v) -> counts[k] = (counts[k] ?: 0L) + v }
            val histograms = a.histograms.toMutableMap()
            b.histograms.forEach { (k, v) -> histograms[k] = histograms[k]?.plus(v) ?: v }
            return TelemetrySnapshot(
                minOf(a.windowStartMs, b.windowStartMs),
                maxOf(a.windowEndMs, b.windowEndMs),
                counts,
                histograms,
            )
        }

        /** "metric|k1=v1,k2=v2", tags sorted by key. */
        fun encodeKey(key: TelemetrySeriesKey): String =
            key.metric + "|" + key.tags.toSortedMap().entries.joinToString(",") { "${it.key}=${it.value}" }

        fun decodeKey(encoded: String): TelemetrySeriesKey? {
            val metric = encoded.substringBefore('|', "").ifEmpty { return null }
            val tagText = encoded.substringAfter('|')
            val tags = if (tagText.isEmpty()) emptyMap() else tagText.split(',').associate { pair ->
                val parts = pair.split('=', limit = 2)
                if (parts.size != 2) return null
                parts[0] to parts[1]
            }
            return TelemetrySeriesKey(metric, tags)
        }
    }
}
