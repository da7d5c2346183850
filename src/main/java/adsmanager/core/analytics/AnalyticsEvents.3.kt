/*
 * Defines the analytics events recorded for the three outcomes of an ad cache attempt: start,
 * success and skip. Start and Success each have a secondary constructor that copies fields from a
 * CacheRequest into shared AdsCommonParams and event-specific values. Every event exposes a fixed
 * name and a parameters map. The map begins with the common dictionary, then adds event keys, so
 * later entries overwrite earlier ones with the same key.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.internal.CacheRequest

class AnalyticsEvents {

    /**
     * Groups the cache events; each implements IAdsCacheEvent and carries the common params under
     * the override common.
     */
    class Cache {
        /** Une requête de cache est lancée */
        data class Start(
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val perUnitParams: Map<String, String> = emptyMap(),
        ) : IAdsCacheEvent {
            override val name = "ads:cache-request"

            /**
             * Fills adapter with an empty string, whereas Success takes it from
             * cacheRequest.provider.
             */
            constructor(cacheRequest: CacheRequest) : this(
                common = AdsCommonParams(
                    mediation = cacheRequest.mediation,
                    adType = cacheRequest.adType,
                    adUnitId = cacheRequest.adUnitId,
                    adapter = "",
                    bidFloor = cacheRequest.bidFloor,
                    bidFloorParams = cacheRequest.bidFloorParams,
                    bidFloorBaseEcpmValue = cacheRequest.bidFloorBaseEcpmValue,
                    bidCeiling = cacheRequest.bidCeiling,
                    bidCeilingParams = cacheRequest.bidCeilingParams,
                ),
                attemptId = cacheRequest.attemptId.toString(),
                retryCount = cacheRequest.retryCount,
                perUnitParams = cacheRequest.perUnitAnalyticsParams(),
            )

            /**
             * The map is rebuilt on every read. perUnitParams go in last, so a per-unit key such
             * as cache_strategy would replace the built-in value.
             */
            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    // Always "HYBRID"; no field of the event changes it.
                    put("cache_strategy", "HYBRID")
                    putAll(perUnitParams)
                }
        }

        /** Le cache a réussi */
        data class Success(
            val revenue: Double,
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val millisecondsSinceFirstStart: Long,
            val millisecondsSinceLastStart: Long,
            val adNetwork: AdNetwork,
            val creativeId: String,
            val subNetworkName: String = "",
            val loadLatencyMs: Long? = null,
            val ttlMs: Long? = null,
            val perUnitParams: Map<String, String> = emptyMap(),
            val waterfallParams: Map<String, String> = emptyMap(),
        ) : IAdsCacheEvent {
            override val name = "ads:cache-success"

            /**
             * now defaults to the current wall-clock time. With now=5000, startTimestamp=1000 and
             * lastStartTimestamp=4000, the event records 4000 ms since first start and 1000 ms
             * since last start. When adInfo is null, the network becomes UNKNOWN, creative and
             * sub-network are empty, and latency and ttl stay null. The four param maps are joined
             * with +, so on a duplicate key the later map wins, ending with the creative-check
             * params.
             */
            constructor(
                cacheRequest: CacheRequest,
                revenue: Double,
                now: Long = System.currentTimeMillis(),
            ) : this(
                revenue = revenue,
                common = AdsCommonParams(
                    mediation = cacheRequest.mediation,
                    adType = cacheRequest.adType,
                    adUnitId = cacheRequest.adUnitId,
                    adapter = cacheRequest.provider,
                    bidFloor = cacheRequest.bidFloor,
                    bidFloorParams = cacheRequest.bidFloorParams,
                    bidFloorBaseEcpmValue = cacheRequest.bidFloorBaseEcpmValue,
                    bidCeiling = cacheRequest.bidCeiling,
                    bidCeilingParams = cacheRequest.bidCeilingParams,
                ),
                attemptId = cacheRequest.attemptId.toString(),
                retryCount = cacheRequest.retryCount,
                millisecondsSinceFirstStart = now - cacheRequest.startTimestamp,
                millisecondsSinceLastStart = now - cacheRequest.lastStartTimestamp,
                adNetwork = cacheRequest.adInfo?.adNetwork ?: AdNetwork.UNKNOWN,
                creativeId = cacheRequest.adInfo?.creativeId ?: "",
                subNetworkName = cacheRequest.adInfo?.adNetworkPlacement ?: "",
                loadLatencyMs = cacheRequest.adInfo?.requestLatencyMillis,
                ttlMs = cacheRequest.adInfo?.timeToLiveMillis,
                perUnitParams = cacheRequest.perUnitAnalyticsParams() +
                    cacheRequest.multiplierAnalyticsParams() +
                    cacheRequest.apsBidAnalyticsParams() +
                    cacheRequest.creativeCheckAnalyticsParams(),
                waterfallParams = cacheRequest.adInfo?.waterfallParams ?: emptyMap(),
            )

            /**
             * Key order matters: waterfallParams are added last and override any same-named key,
             * including per-unit ones.
             */
            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    put("revenue", revenue.toString())
                    // ecpm is revenue per thousand, so revenue 0.0025 gives ecpm 2.5; both come
                    // from Double.toString.
                    put("ecpm", (revenue * 1000).toString())
                    put("ad_network", adNetwork.rawValue)
                    put("creative_id", creativeId)
                    // The key is left out entirely when the name is empty, rather than sent blank.
                    subNetworkName.takeIf { it.isNotEmpty() }?.let {
                        put("sub_network_name", it)
                    }
                    // A null latency or ttl drops the key instead of writing "null".
                    loadLatencyMs?.let { put("load_latency_ms", it.toString()) }
                    ttlMs?.let { put("ttl_ms", it.toString()) }
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    put("milliseconds_since_cache_first_start", millisecondsSinceFirstStart.toString())
                    put("milliseconds_since_cache_last_start", millisecondsSinceLastStart.toString())
                    put("cache_strategy", "HYBRID")
                    putAll(perUnitParams)
                    putAll(waterfallParams)
                }
        }

        /** Le cache est skippé */
        data class Skip(
            override val common: AdsCommonParams,
            val error: AdError,
            val retryCount: Int,
        ) : IAdsCacheEvent {
            /**
             * Unlike Start and Success, Skip has no CacheRequest constructor, so callers build the
             * common params and error themselves.
             */
            override val name = "ads:cache-skip"

            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    put("error_code", error.errorCode())
                    // Falls back to a fixed text when the error has no message, so the key is
                    // always present.
                    put("error_description", error.message ?: "Unknown error")
                    put("cache_retry_count", retryCount.toString())
                }
        }
    }
}
