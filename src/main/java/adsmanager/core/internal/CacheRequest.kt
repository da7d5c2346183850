/*
 * Holds the state of one cache attempt for an ad unit and turns it into string maps for analytics.
 * The constructor-only values fix the attempt's identity, timing, mediation and floor or ceiling
 * inputs, while the `var` fields are filled in or changed as the attempt runs. Each params method
 * reads the current field values at call time and returns a new map.
 */
package adsmanager.core.internal

import adsmanager.core.analytics.BidCeilingParams
import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.api.AdType
import adsmanager.core.mediation.CreativeBlock
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.mediation.nefta.NeftaFloorSource
import adsmanager.core.mediation.nefta.NeftaInsightResult
import adsmanager.core.mediation.nefta.NeftaTrack
import java.util.UUID

/**
 * Being a data class, equals and hashCode cover the `var` fields too, so changing one changes the
 * hash of an instance already stored in a hashed collection. `lastStartTimestamp` defaults to the
 * `startTimestamp` passed to the same constructor call.
 */
data class CacheRequest(
    val adUnitId: String,
    val adType: AdType,
    val attemptId: UUID,
    val startTimestamp: Long,
    val mediation: String,
    val bidFloor: Double?,
    val bidFloorParams: BidFloorParams?,
    val bidFloorBaseEcpmValue: Double? = null,
    val bidCeiling: Double? = null,
    val bidCeilingParams: BidCeilingParams? = null,
    var apsBid: ApsBidOutcome? = null,
    var creativeBlock: CreativeBlock? = null,
    var creativeAnalysis: String? = null,
    var creativeMultiplier: Double = 1.0,
    var adNetMultiplier: Double = 1.0,
    var ecpmMultiplier: Double = 1.0,
    var revenue: Double? = null,
    var provider: String? = null,
    var result: CacheResult? = null,
    var adInfo: WildAdInfo? = null,
    var lastStartTimestamp: Long = startTimestamp,
    var retryCount: Int = 0,
    var finishTimestamp: Long? = null,
    var error: Throwable? = null,
    // Analytics attribution fields.
    val loadTrigger: LoadTrigger? = null,
    val expiredCacheAttemptId: String? = null,
    var replacedExpiredAd: Boolean? = null,
    val unitAttemptSeq: Int? = null,
    val backoffDelayMs: Long? = null,
    val phasedMode: Boolean? = null,
    val floorRetryCount: Int? = null,
    val neftaTrack: NeftaTrack? = null,
    val neftaFloorSource: NeftaFloorSource? = null,
    val neftaInsightResult: NeftaInsightResult? = null,
    val neftaInsightLatencyMs: Long? = null,
) {
    /**
     * Analytics map of the creative, ad network and eCPM multipliers.
     */
    fun multiplierAnalyticsParams(): Map<String, String> = mapOf(
        "creative_multiplier" to creativeMultiplier.toString(),
        "adnet_multiplier" to adNetMultiplier.toString(),
        "ecpm_multiplier" to ecpmMultiplier.toString(),
    )

    /**
     * APS bid analytics map; empty when there is no APS bid.
     */
    fun apsBidAnalyticsParams(): Map<String, String> =
        apsBid?.analyticsParams() ?: emptyMap()

    /**
     * Creative-quality analytics map. `creative_blocked` is set when [creativeBlock] is
     * non-null; a non-empty [creativeAnalysis] is forwarded as `appharbr_analysis`.
     */
    fun creativeCheckAnalyticsParams(): Map<String, String> = buildMap {
        // Either the key is set to "true" or it is left out; the value is never "false".
        if (creativeBlock != null) {
            put("creative_blocked", "true")
        }
        // An empty analysis string is treated like null, so the key is left out.
        creativeAnalysis?.takeIf { it.isNotEmpty() }?.let {
            put("appharbr_analysis", it)
        }
    }

    /**
     * Per-unit attribution map. Only non-null fields are included.
     */
    fun perUnitAnalyticsParams(): Map<String, String> = buildMap {
        // A null field adds no key at all, rather than an empty value; with every field null the
        // result is an empty map.
        loadTrigger?.let { put("load_trigger", it.value) }
        unitAttemptSeq?.let { put("unit_attempt_seq", it.toString()) }
        backoffDelayMs?.let { put("backoff_delay_ms", it.toString()) }
        phasedMode?.let { put("phased_mode", it.toString()) }
        floorRetryCount?.let { put("floor_retry_count", it.toString()) }
        expiredCacheAttemptId?.let { put("expired_cache_attempt_id", it) }
        // This field is mutable, so the map shows its value when the method is called, and false
        // is sent as "false".
        replacedExpiredAd?.let { put("replaced_expired_ad", it.toString()) }

        // Nefta mediation extras.
        neftaTrack?.let { put("nefta_track", it.value) }
        // This key has no "nefta_" prefix, unlike the other Nefta keys.
        neftaFloorSource?.let { put("floor_source", it.value) }
        neftaInsightResult?.let { put("nefta_insight_result", it.value) }
        // Latency is written as plain digits, for example 250 becomes "250".
        neftaInsightLatencyMs?.let { put("nefta_insight_latency_ms", it.toString()) }
    }
}
