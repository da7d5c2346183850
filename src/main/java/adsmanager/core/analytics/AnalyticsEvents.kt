/*
 * Defines analytics events for banner view opportunities and ad cache outcomes, each with a fixed
 * event name and a string-to-string parameter map. The parameter maps are built in getters, so
 * they are rebuilt from the event's fields on every read. Cache events start from the shared
 * common dictionary and add their own keys. The Fail event can also be built straight from a
 * CacheRequest.
 *
 * Defines the analytics events recorded for the three outcomes of an ad cache attempt: start,
 * success and skip. Start and Success each have a secondary constructor that copies fields from a
 * CacheRequest into shared AdsCommonParams and event-specific values. Every event exposes a fixed
 * name and a parameters map. The map begins with the common dictionary, then adds event keys, so
 * later entries overwrite earlier ones with the same key.
 *
 * Builds the names and string-keyed parameter maps for analytics events about blocked creatives,
 * custom ad impressions and configuration fetches. Each event is a data class implementing
 * IAnalyticsEvent with a fixed name and a parameters getter that rebuilds its map from the
 * constructor values on every read. Optional values are added only when present, and some only
 * when non-empty, so missing data leaves a key out rather than sending an empty value.
 * Initialization also offers a plain session-parameter map derived from the optimization type.
 *
 * Defines the analytics events reported while the SDK and its mediation networks initialize. Each
 * event is a data class implementing IAnalyticsEvent, with a fixed name and a parameters getter
 * that builds a fresh string map on every read. Durations and the Fail timestamp come from
 * System.currentTimeMillis() at the moment parameters is read, not when the event was built. A
 * null error message is sent as "Unknown error", and a null consent flag is sent as "unset".
 *
 * Defines the analytics events sent during ad initialization. Each event is an IAnalyticsEvent
 * with a fixed name and a parameters map that is rebuilt every time it is read. Because parameters
 * is a getter, timestamps and durations come from System.currentTimeMillis() when the map is read,
 * not when the event is created, so it should be read when the event is sent. Optional values are
 * left out of the map entirely rather than sent as empty strings.
 *
 * Defines analytics event value types, each exposing a fixed event name and a string-to-string
 * parameter map built from its fields. The parameter maps are computed getters, so every read
 * builds a new map. For the error and cache-cleared events, each read also stamps a fresh
 * wall-clock timestamp, taken when the map is read rather than when the event was built. The
 * offline bypass events flatten a status object and flags into strings, and none of them carries a
 * timestamp.
 *
 * Defines the ad analytics events, each a data class with a fixed event name and a
 * string-to-string parameter map rebuilt every time it is read. Events are grouped by topic:
 * consent updates, ad view stages and rewarded-button views. View events also implement
 * IAdsViewEvent, exposing an AdsViewParams block whose dictionary forms the base of their
 * parameters.
 *
 * Defines ad-view analytics events, each pairing a fixed event name with a string-to-string
 * parameter map built from the data it carries. Every parameters getter starts a fresh mutable map
 * and merges its sources in a fixed order, so when two sources share a key the later one wins.
 * Nothing is cached: each read of parameters rebuilds the map from the event's fields.
 *
 * Defines the analytics events the ad stack reports, each a data class that gives a fixed event
 * name and rebuilds its string parameter map on every read. Most maps are built by merging smaller
 * maps from shared parameter objects such as AdOpportunityParams, AdsViewParams, WildAdInfo and
 * the score multipliers. The merge order matters, because a key from a later source replaces the
 * same key from an earlier one. Events hold no shared state: StartDropped wraps another event and
 * reuses its parameters, and AdRevenue passes its attribute map straight through.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.configuration.ConfigSource
import adsmanager.core.configuration.NeftaOptimizationType
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.ViewInterruptCause
import adsmanager.core.internal.ViewInterruptSignal
import adsmanager.core.mediation.CreativeBlock
import adsmanager.core.mediation.CreativeBlockCause
import adsmanager.core.mediation.CreativeBlockStage
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.mediation.forceclose.ForceCloseSummary
import java.util.UUID

object AnalyticsEvents {

    /**
     * The three banner events all report placement and opportunity_id, so the start, fail and stop
     * events of one opportunity can be matched by its id.
     */
    object Banner {
        data class CacheSuccess(
            val opportunity: BannerViewOpportunity,
            val adInfo: WildAdInfo,
            val apsBid: ApsBidOutcome? = null,
            val layoutParams: Map<String, String> = emptyMap(),
            val bidCeilingParams: BidCeilingParams? = null,
            val bidFloorParams: Map<String, String> = emptyMap(),
        ) : IAnalyticsEvent {
            override val name: String = "ads:banner-cache-success"

            override val parameters: Map<String, String>
                get() = buildMap {
                    put("placement", opportunity.placementName)
                    put("opportunity_id", opportunity.id.toString())

                    adInfo.internalParams.let(this::putAll)
                    adInfo.waterfallParams.let(this::putAll)
                    adInfo.bidCeiling?.let { put("bid_ceiling", it.toString()) }
                    bidCeilingParams?.analyticsParams()?.let { putAll(it) }
                    apsBid?.analyticsParams()?.let { putAll(it) }
                    putAll(layoutParams)
                    putAll(bidFloorParams)
                }
        }

        data class CacheFail(
            val opportunity: BannerViewOpportunity,
            val error: AdError,
            val apsBid: ApsBidOutcome? = null,
            val bidCeiling: Double? = null,
            val bidCeilingParams: BidCeilingParams? = null,
            val bidFloorParams: Map<String, String> = emptyMap(),
        ) : IAnalyticsEvent {
            override val name: String = "ads:banner-cache-fail"

            override val parameters: Map<String, String>
                get() = buildMap {
                    put("placement", opportunity.placementName)
                    put("opportunity_id", opportunity.id.toString())
                    put("error_code", error.errorCode())
                    put("error_description", error.message ?: "Unknown error")
                    putAll(error.waterfallParams)
                    bidCeiling?.let { put("bid_ceiling", it.toString()) }
                    bidCeilingParams?.analyticsParams()?.let { putAll(it) }
                    apsBid?.analyticsParams()?.let { putAll(it) }
                    putAll(bidFloorParams)
                }
        }

        data class PauseAutoRefresh(val opportunity: BannerViewOpportunity) : IAnalyticsEvent {
            override val name: String = "ads:banner-pause-auto-refresh"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                )
        }

        data class StartAutoRefresh(val opportunity: BannerViewOpportunity): IAnalyticsEvent {
            override val name: String = "ads:banner-start-auto-refresh"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                )
        }


        data class ViewOpportunityStart(
            val opportunity: BannerViewOpportunity,
        ) : IAnalyticsEvent {
            override val name: String = "ads:banner-view-opportunity-start"

            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                )
        }

        data class ViewOpportunityFail(
            val opportunity: BannerViewOpportunity,
            val error: AdError,
        ) : IAnalyticsEvent {
            override val name: String = "ads:banner-view-opportunity-fail"

            override val parameters: Map<String, String>
                get() = buildMap {
                    put("placement", opportunity.placementName)
                    put("opportunity_id", opportunity.id.toString())
                    put("error_code", error.errorCode())
                    put("error_description", error.message ?: "Unknown error")
                    // Waterfall parameters are added last, so any waterfall key that shares a name
                    // with an earlier key replaces that earlier value.
                    putAll(error.waterfallParams)
                }
        }

        data class ViewOpportunityStop(
            val opportunity: BannerViewOpportunity,
        ) : IAnalyticsEvent {
            override val name: String = "ads:banner-view-opportunity-stop"

            /**
             * This getter computes the elapsed time each time it is read, not when the event is
             * created, so two reads of the same event can give different durations.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                    "milliseconds_since_opportunity_start" to opportunity.millisecondsSinceStart().toString(),
                )
        }

    }

    object AdUnderlay {
        data class Skipped(val adOpportunityParams: AdOpportunityParams): IAnalyticsEvent {
            override val name: String = "ads:underlay-skipped"
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("placement_ad_type", adOpportunityParams.placementAdType.stringValue)
                    put("placement", adOpportunityParams.placementId)

                    put("opportunity_id", adOpportunityParams.opportunityId.toString())
                    putAll(adOpportunityParams.analyticsParams())
                }
        }
    }

    /**
     * Groups the cache events; each implements IAdsCacheEvent and carries the common params under
     * the override common.
     */
    object Cache {
        const val RESULT_EVENT_NAME: String = "ads:cache-result"

        data class NoFill(
            override val common: AdsCommonParams,
            val placementId: String,
            val placementAdType: AdType,
            val reason: NoFillReason,
        ) : IAdsCacheEvent {
            override val name: String = "ads:no-fill"

            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    put("placement", placementId)
                    put("placement_ad_type", placementAdType.stringValue)
                    put("failure_reason", reason.value)
                }
        }

        data class Miss(
            override val common: AdsCommonParams,
        ) : IAdsCacheEvent {
            override val name: String = "ads:cache-miss"
            /**
             * Returns a new mutable copy of the common dictionary, so callers cannot change the
             * dictionary held by common through this map.
             */
            override val parameters: Map<String, String> get() = common.dictionary.toMutableMap()
        }

        data class Fail(
            val error: AdError,
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val millisecondsSinceFirstStart: Long,
            val millisecondsSinceLastStart: Long,
            val perUnitParams: Map<String, String> = emptyMap(),
        ) : IAdsCacheEvent {
            /**
             * Builds the timing fields from one moment, now. For example, startTimestamp 1000,
             * lastStartTimestamp 4000 and now 5000 give 4000 ms since the first start and 1000 ms
             * since the last start.
             */
            constructor(
                cacheRequest: CacheRequest,
                error: AdError,
                now: Long = System.currentTimeMillis(),
            ) : this(
                error,
                AdsCommonParams(
                    cacheRequest.mediation,
                    cacheRequest.adType,
                    cacheRequest.adUnitId,
                    "",
                    cacheRequest.bidFloor,
                    cacheRequest.bidFloorParams,
                    cacheRequest.bidFloorBaseEcpmValue,
                    cacheRequest.bidCeiling,
                    cacheRequest.bidCeilingParams,
                ),
                cacheRequest.attemptId.toString(),
                cacheRequest.retryCount,
                now - cacheRequest.startTimestamp,
                now - cacheRequest.lastStartTimestamp,
                cacheRequest.perUnitAnalyticsParams() +
                    cacheRequest.multiplierAnalyticsParams() +
                    cacheRequest.apsBidAnalyticsParams() +
                    cacheRequest.creativeCheckAnalyticsParams(),
            )

            override val name: String = "ads:cache-fail"
            override val parameters: Map<String, String>
                get() = buildMap {
                    // Later puts overwrite earlier ones. Per-unit and waterfall parameters come
                    // last, so they can replace common or fixed keys such as cache_strategy.
                    putAll(common.dictionary)
                    put("error_code", error.errorCode())
                    // If the error has no message, the fallback text is used, so this key is
                    // always present.
                    put("error_description", error.message ?: "Unknown error")
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    put("milliseconds_since_cache_first_start", millisecondsSinceFirstStart.toString())
                    put("milliseconds_since_cache_last_start", millisecondsSinceLastStart.toString())
                    put("cache_strategy", "HYBRID")
                    putAll(perUnitParams)
                    putAll(error.waterfallParams)
                }
        }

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

    object Creative {
        data class Blocked(
            val block: CreativeBlock,
            val mediation: String,
            val adType: AdType,
            val adUnitId: String?,
            val provider: String?,
            val creativeId: String?,
            val cacheAttemptId: String? = null,
            val opportunity: AdOpportunityParams? = null,
        ) : IAnalyticsEvent {
            override val name: String = "ads:creative-blocked"

            /**
             * Recomputed on each access, so a value such as milliseconds_since_view_start can
             * differ between two reads of the same event.
             */
            override val parameters: Map<String, String>
                get() {
                    return buildMap<String, String> {
                        put("mediation", mediation)
                        put("type", adType.stringValue)
                        // Null or empty ad unit, provider and creative ids are skipped, while
                        // cacheAttemptId below is added even when empty.
                        adUnitId?.takeIf { it.isNotEmpty() }?.let { put("provider_placement_id", it) }
                        provider?.takeIf { it.isNotEmpty() }?.let { put("provider", it) }
                        creativeId?.takeIf { it.isNotEmpty() }?.let { put("creative_id", it) }
                        cacheAttemptId?.let { put("cache_attempt_id", it) }

                        put("blocked_by", block.incident.cause.blockedBy)
                        // Only the oversized-bitmap cause adds block_cause and bitmap_bytes; every
                        // other cause reports just blocked_by.
                        if (block.incident.cause == CreativeBlockCause.OVERSIZED_BITMAP) {
                            put("block_cause", block.incident.cause.value)
                            block.incident.bitmapBytes?.let { put("bitmap_bytes", it.toString()) }
                        }

                        put("block_stage", block.stage.value)
                        // Reason ids are comma-joined, so ids 3 and 7 give "3,7"; an empty
                        // collection leaves the key out.
                        block.incident.reasonIds.takeIf { it.isNotEmpty() }?.let {
                            put("block_reason_ids", it.joinToString(","))
                        }
                        put("should_load_new_ad", block.incident.shouldLoadNewAd.toString())

                        opportunity?.let { opportunity ->
                            put("placement", opportunity.placementId)
                            put("placement_ad_type", opportunity.placementAdType.stringValue)
                            put("opportunity_id", opportunity.opportunityId.toString())
                            // The elapsed view time is only sent for blocks at the display stage;
                            // other stages omit it.
                            if (block.stage == CreativeBlockStage.DISPLAY) {
                                put("milliseconds_since_view_start", opportunity.millisecondsSinceViewStart().toString())
                            }
                        }
                    }
                }
        }
    }

    object CustomImpression {
        /**
         * Prefixing keeps caller keys apart from built-in ones, so a custom key "revenue" becomes
         * "custom_revenue" and cannot overwrite the real revenue entry.
         */
        const val CUSTOM_PARAM_PREFIX = "custom_"

        data class Start(
            val impression: CustomAdImpression
        ) : IAnalyticsEvent {
            override val name: String = "ads:view-start"

            override val parameters: Map<String, String>
                get() {
                    // isRtb is sent as "1" or "0", unlike the "true"/"false" strings used by the
                    // other events.
                    val params = mutableMapOf<String, String>(
                        "provider" to impression.source,
                        "isRTB" to if (impression.isRtb) "1" else "0"
                    )
                    // One non-empty ad type string fills both the type and placement_ad_type keys.
                    impression.adType.takeIf { it.isNotEmpty() }?.let {
                        params["type"] = it
                        params["placement_ad_type"] = it
                    }
                    impression.placement.takeIf { it.isNotEmpty() }?.let { params["placement"] = it }
                    impression.providerPlacementId.takeIf { it.isNotEmpty() }?.let { params["provider_placement_id"] = it }
                    // Currency is only written alongside revenue, so an impression without revenue
                    // sends neither.
                    impression.revenue?.let {
                        params["revenue"] = it.toString()
                        params["currency"] = impression.currency
                    }
                    for ((key, value) in impression.params) {
                        params["$CUSTOM_PARAM_PREFIX$key"] = value
                    }
                    return params
                }
        }
    }

    /**
     * Initialization analytics events
     * Tracks SDK and mediation initialization lifecycle
     */
    object Initialization {
        fun sessionParams(optimizationType: NeftaOptimizationType) : Map<String, String> {
            // Any optimization type other than OPTIMIZED yields "false".
            val isOptimized = optimizationType == NeftaOptimizationType.OPTIMIZED
            return mapOf(
                "nefta_session_optimized" to isOptimized.toString()
            )
        }

        data class ConfigFetch(
            val mediation: String,
            val playerId: String,
            val configSource: String,
            val trigger: String,
            val fetchDuration: Long,
            val success: Boolean,
            val errorCode: String? = null,
            val errorDescription: String? = null,
            val configSize: Int? = null,
            val platform: String = "android"
        ) : IAnalyticsEvent {
            override val name: String = "ads:config-fetch"

            override val parameters: Map<String, String>
                get() {
                    // The timestamp is taken when parameters are read, not when the event is
                    // created.
                    val params = mutableMapOf<String, String>(
                        "mediation" to mediation,
                        "player_id" to playerId,
                        "config_source" to configSource,
                        "config_fetch_trigger" to trigger,
                        "fetch_duration" to fetchDuration.toString(),
                        "success" to success.toString(),
                        "platform" to platform,
                        "timestamp" to System.currentTimeMillis().toString()
                    )
                    // These fields are omitted when null, but an empty error string is still sent
                    // as an empty value.
                    errorCode?.let { params["error_code"] = it }
                    errorDescription?.let { params["error_description"] = it }
                    configSize?.let { params["config_size"] = it.toString() }
                    return params
                }
        }

        /**
         * SDK initialization failure
         * @param error Error details
         * @param retryCount Number of retry attempts
         * @param startTimestamp Timestamp when initialization started
         * @param analyticsStack Analytics stack used
         * @param failureReason Categorized reason for failure (optional)
         */
        data class Fail(
            val error: AdError,
            val retryCount: Int,
            val startTimestamp: Long,
            val failureReason: SdkInitFailureReason? = null,
            val analyticsStack: String,
            val startMediation: Boolean = true
        ) : IAnalyticsEvent {
            override val name: String = "ads:initialization-fail"
            /**
             * Because this is a getter, each read rebuilds the map and re-reads the clock. For
             * example, a startTimestamp of 1000 read at 4500 gives an initialization_duration of
             * "3500". The duration and the timestamp entries use separate clock reads.
             */
            override val parameters
                get() = mutableMapOf<String, String>(
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                    "retry_count" to retryCount.toString(),
                    "initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                    "analytics_stack" to analyticsStack,
                    "timestamp" to System.currentTimeMillis().toString(),
                    "start_mediation" to startMediation.toString(),
                ).apply {
                    // The failure_reason key is added only when a reason was supplied, so
                    // consumers must tolerate its absence.
                    failureReason?.let { reason ->
                        put("failure_reason", reason.value)
                    }
                    // The is_skip key is always present. It is "false" when failureReason is null,
                    // and otherwise it is the result of reason.isSkip().
                    put("is_skip", (failureReason != null && failureReason.isSkip()).toString())
                }
        }

        /**
         * Mediation SDK initialization failure
         */
        data class MediationFail(
            val mediation: String,
            val sdkVersion: String,
            val startTimestamp: Long,
            val error: AdError
        ) : IAnalyticsEvent {
            override val name: String = "ads:mediation-initialization-fail"
            /**
             * Measures the duration from startTimestamp to the time this getter runs, the same way
             * Fail does.
             */
            override val parameters
                get() = mutableMapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                    "mediation_initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                )
        }

        /**
         * Mediation SDK initialization started
         */
        data class MediationStart(
            val mediation: String,
            val sdkVersion: String,
            val userConsent: Boolean?,
        ) : IAnalyticsEvent {
            override val name: String = "ads:mediation-initialization-start"
            /**
             * The consent flag is sent as "true", "false" or "unset"; "unset" is used when no
             * value was given.
             */
            override val parameters
                get() = mapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "user_consent" to (userConsent?.toString() ?: "unset"),
                )
        }

        /**
         * Reports a completed mediation initialization, with an optional map of extra string
         * parameters.
         */
        data class MediationSuccess(
            val mediation: String,
            val sdkVersion: String,
            val startTimestamp: Long,
            val userConsent: Boolean?,
            val extraParams: Map<String, String> = emptyMap(),
        ) : IAnalyticsEvent {
            override val name: String = "ads:mediation-initialization-success"
            /**
             * Keys in extraParams are merged last, so a duplicate key such as "mediation"
             * overrides the built-in value.
             */
            override val parameters
                get() = mapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "mediation_initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                    "user_consent" to (userConsent?.toString() ?: "unset"),
                ) + extraParams
        }

        data class ConfigInvalid(
            val mediation: String,
            val configField: String,
            val configValue: String,
            val reason: String,
        ) : IAnalyticsEvent {
            override val name: String = "ads:config-invalid"
            /**
             * The reason is sent under the failure_reason key, the same key Fail uses for its
             * categorized reason.
             */
            override val parameters
                get() = mapOf(
                    "mediation" to mediation,
                    "config_field" to configField,
                    "config_value" to configValue,
                    "failure_reason" to reason,
                )
        }

        data class Start(val webViewVersion: String, val startMediation: Boolean = true) : IAnalyticsEvent {
            override val name = "ads:initialization-start"
            /**
             * The timestamp is taken on each read, so two reads of the same event can give
             * different values.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "timestamp" to System.currentTimeMillis().toString(),
                    "webview_version" to webViewVersion,
                    "start_mediation" to startMediation.toString()
                )
        }

        /**
         * startTimestamp must be the millisecond clock value captured when initialization began.
         * The duration is now minus that value, so a start of 1000 read at 1750 gives "750".
         * configSource defaults to the REMOTE value.
         */
        data class Success(val startTimestamp: Long, val analyticsStack: String, val startMediation: Boolean = true, val configSource: String = ConfigSource.REMOTE.value) : IAnalyticsEvent {
            override val name = "ads:initialization-success"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                    "analytics_stack" to analyticsStack,
                    "timestamp" to System.currentTimeMillis().toString(),
                    "start_mediation" to startMediation.toString(),
                    "config_source" to configSource
                )
        }

        data class NeftaStart(val sdkVersion: String, val optimizationType: NeftaOptimizationType, val userConsent: Boolean) : IAnalyticsEvent {
            override val name = "ads:nefta-initialization-start"
            /**
             * Kotlin's map plus lets the right-hand map win, so if sessionParams returns a key
             * that also appears here, its value replaces the one from this map.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "nefta_sdk_version" to sdkVersion,
                    "nefta_optimization_type" to optimizationType.name,
                    "user_consent" to userConsent.toString()
                ) + sessionParams(optimizationType)
        }

        data class NeftaSuccess(val sdkVersion: String, val nuid: String, val durationMs: Long) : IAnalyticsEvent {
            override val name = "ads:nefta-initialization-success"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "nefta_sdk_version" to sdkVersion,
                    "nefta_nuid" to nuid,
                    "nefta_initialization_duration" to durationMs.toString()
                )
        }

        data class NeftaFail(val errorCode: String, val errorDescription: String, val sdkVersion: String?, val durationMs: Long?) : IAnalyticsEvent {
            override val name = "ads:nefta-initialization-fail"
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("error_code", errorCode)
                    put("error_description", errorDescription)
                    sdkVersion?.let { put("nefta_sdk_version", it) }
                    durationMs?.let { put("nefta_initialization_duration", it.toString()) }
                }
        }

        data class WebViewPreloadFail(val mediation: String, val sdkVersion: String, val errorType: String, val errorMessage: String?) : IAnalyticsEvent {
            override val name = "ads:webview-preload-fail"
            override val parameters: Map<String, String>
                get() {
                    val params = mutableMapOf(
                        "mediation" to mediation,
                        "sdkVersion" to sdkVersion,
                        "error_code" to errorType,
                        "timestamp" to System.currentTimeMillis().toString()
                    )
                    // A null, empty or whitespace-only message drops error_description completely,
                    // leaving only the error type under error_code.
                    errorMessage?.takeIf { it.isNotBlank() }?.let { params["error_description"] = it }
                    return params
                }
        }
    }

    object Internal {
        data class Error(
            val source: String,
            val errorCode: String,
            val errorDescription: String
        ) : IAnalyticsEvent {
            override val name = "ads:internal-error"
            /**
             * Two reads of parameters on the same Error can give different timestamp values, and
             * data class equality ignores the timestamp because it is not a constructor property.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "error_source" to source,
                    "error_code" to errorCode,
                    "error_description" to errorDescription,
                    "timestamp" to System.currentTimeMillis().toString()
                )
        }
    }

    object MemoryManagement {
        data class CacheCleared(
            val freeMemoryMB: Long,
            val thresholdMB: Long,
            val interstitialCleared: Boolean,
            val rewardedCleared: Boolean,
            val bannerCleared: Boolean,
            val totalAdsCleared: Int
        ) : IAnalyticsEvent {
            override val name = "ads:cache-cleared-low-memory"
            /**
             * totalAdsCleared is passed in, not counted from the three flags, so the count and the
             * flags are reported exactly as the caller supplied them; Boolean values become "true"
             * or "false".
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "free_memory_mb" to freeMemoryMB.toString(),
                    "memory_threshold_mb" to thresholdMB.toString(),
                    "ads_cleared_count" to totalAdsCleared.toString(),
                    "interstitial_cleared" to interstitialCleared.toString(),
                    "rewarded_cleared" to rewardedCleared.toString(),
                    "banner_cleared" to bannerCleared.toString(),
                    "timestamp" to System.currentTimeMillis().toString()
                )
        }
    }

    object OfflineBypass {
        data class Verdict(
            val status: OfflineBypassStatus,
            val internetOnly: Boolean,
            val showBlockingPopup: Boolean
        ) : IAnalyticsEvent {
            override val name = "ads:offline-bypass"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "is_bypassing" to status.isBypassing.toString(),
                    "bypass_trigger" to status.trigger,
                    "airplane_mode" to status.airplaneMode.toString(),
                    "wifi_enabled" to status.wifiEnabled.toString(),
                    "mobile_data_enabled" to status.mobileDataEnabled.toString(),
                    "has_active_network" to status.hasActiveNetwork.toString(),
                    "internet_only" to internetOnly.toString(),
                    "show_blocking_popup" to showBlockingPopup.toString()
                )
        }

        data class Popup(
            val action: String,
            val failureReason: String?
        ) : IAnalyticsEvent {
            override val name = "ads:offline-bypass-popup"
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("popup_action", action)
                    // When failureReason is null, the failure_reason key is left out entirely. A
                    // popup with only an action therefore yields a one-entry map instead of a null
                    // or placeholder value.
                    failureReason?.let { put("failure_reason", it) }
                }
        }

        data class ReadFail(
            val connector: String,
            val failureReason: String
        ) : IAnalyticsEvent {
            override val name = "ads:offline-bypass-read-fail"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "connector" to connector,
                    "failure_reason" to failureReason
                )
        }
    }

    object UserConsent {
        data class Update(
            val hasConsent: Boolean,
            val changed: Boolean,
        ) : IAnalyticsEvent {
            override val name = "ads:user-consent-update"
            /**
             * Booleans become the strings "true" or "false".
             */
            override val parameters get() = mapOf<String, String>(
                "user_consent" to hasConsent.toString(),
                "consent_changed" to changed.toString()
            )
        }
    }

    object View {
        /**
         * adInfo defaults to null, and the parameters use only the common dictionary, so an
         * attempt can be logged before any ad is known.
         */
        data class Attempt(
            override val common: AdsViewParams,
            override val adInfo: WildAdInfo? = null
        ) : IAdsViewEvent {
            override val name = "ads:view-attempt"
            override val parameters
                get() = common.dictionary
        }


        data class BannerDisplay(
            val opportunity: BannerViewOpportunity,
            override val adInfo: WildAdInfo,
        ): IAdsViewEvent {
            override val name = "ads:view-display"
            /**
             * This getter reads common, which is declared below it; this works because the getter
             * runs only after construction has finished.
             */
            override val parameters
                get() = common.dictionary + adInfo.internalParams

            /**
             * Built once per instance from the opportunity and the ad info.
             */
            override val common = AdsViewParams(
                placementName = opportunity.placementName,
                placementAdType = opportunity.adType,
                adNetworkName = adInfo.adNetworkName,
                adUnitId = adInfo.adUnitId,
                revenue = adInfo.revenue,
                mediationId = adInfo.mediationId.toString(),
                opportunityId = opportunity.id.toString(),
                reportedAdType = adInfo.reportedAdType,
                creativeId = adInfo.creativeId,
            )
        }

        data class BannerStart(
            val opportunity: BannerViewOpportunity,
            override val adInfo: WildAdInfo,
            val millisecondsSinceLastBannerImpression: Long? = null,
            val sessionBannerViews: Int,
        ): IAdsViewEvent {
            override val name = "ads:view-start"
            /**
             * bidFloor is kept only when positive, so a floor of 0.0 or less is passed as null,
             * while bidCeiling is passed as it is.
             */
            override val common = AdsViewParams(
                placementName = opportunity.placementName,
                placementAdType = opportunity.adType,
                adNetworkName = adInfo.adNetworkName,
                adUnitId = adInfo.adUnitId,
                revenue = adInfo.revenue,
                mediationId = adInfo.mediationId.toString(),
                opportunityId = opportunity.id.toString(),
                reportedAdType = adInfo.reportedAdType,
                creativeId = adInfo.creativeId,
                bidFloor = adInfo.bidFloor?.takeIf { it > 0 }?.toString(),
                bidCeiling = adInfo.bidCeiling?.toString(),
            )
            /**
             * The maps are merged left to right, and a later entry replaces an earlier one with
             * the same key. When millisecondsSinceLastBannerImpression is null, listOfNotNull
             * yields an empty list, so that key is left out rather than sent empty.
             */
            override val parameters
                get() = common.dictionary +
                    adInfo.internalParams +
                    ("session_banner_views" to sessionBannerViews.toString()) +
                    listOfNotNull(millisecondsSinceLastBannerImpression?.let {
                        ("milliseconds_since_last_banner_impression" to it.toString())
                    })
        }


        /**
         * Unlike the other view events, takes the opportunity rather than ready-made view params,
         * deriving them through getAdsViewParams(adInfo) and adding score multipliers.
         */
        data class Display(
            val common: AdOpportunityParams,
            val adInfo: WildAdInfo,
            val multipliers: AdScoreMultipliers
        ) : IAnalyticsEvent {
            override val name: String = "ads:view-display"
            override val parameters: Map<String, String>
                get() {
                    val result = mutableMapOf<String, String>()
                    // Merge order is opportunity params, then ad info, then view params, then
                    // multipliers, so a multiplier key overrides any same-named key before it.
                    result.putAll(common.analyticsParams(true))
                    result.putAll(adInfo.internalParams)
                    result.putAll(common.getAdsViewParams(adInfo).dictionary)
                    result.putAll(multipliers.analyticsParams())
                    return result
                }
        }

        data class Fail(
            override val common: AdsViewParams,
            val error: AdError
        ) : IAdsViewEvent {
            // A failed view has no ad behind it
            override val adInfo: Nothing? = null
            override val name: String = "ads:view-fail"
            override val parameters: Map<String, String>
                get() {
                    val result = mutableMapOf<String, String>()
                    result.putAll(common.dictionary)
                    // The code comes from errorCode(), while the description falls back to a fixed
                    // text when the error carries no message.
                    result["error_code"] = error.errorCode()
                    result["error_description"] = error.message ?: "Unknown error"
                    return result
                }
        }

        data class Click(
            override val common: AdsViewParams,
            override val adInfo: WildAdInfo
        ) : IAdsViewEvent {
            override val name: String = "ads:view-click"
            override val parameters: Map<String, String>
                get() {
                    val result = mutableMapOf<String, String>()
                    result.putAll(common.dictionary)
                    result.putAll(adInfo.internalParams)
                    return result
                }
        }

        /**
         * Both close-reason fields are optional, so the parameters differ by which of them are
         * set.
         */
        data class Close(
            override val common: AdsViewParams,
            val millisecondsSinceViewStart: Long,
            override val adInfo: WildAdInfo,
            val forceClose: ForceCloseSummary? = null,
            val creativeClose: CreativeBlockCause? = null
        ) : IAdsViewEvent {
            override val name: String = "ads:view-close"
            override val parameters: Map<String, String>
                get() {
                    val result = mutableMapOf<String, String>()
                    result.putAll(common.dictionary)
                    result["milliseconds_since_view_start"] = millisecondsSinceViewStart.toString()
                    result.putAll(adInfo.internalParams)
                    // force_close_shown is always written; the clicked and delay keys appear only
                    // with a summary, so a null summary yields just force_close_shown=false.
                    if (forceClose != null) {
                        result["force_close_shown"] = forceClose.shown.toString()
                        result["force_close_clicked"] = forceClose.clicked.toString()
                        result["force_close_delay_seconds"] = forceClose.delaySeconds.toString()
                    } else {
                        result["force_close_shown"] = "false"
                    }
                    
                    // The creative-block reason key is added only when a cause is given, holding
                    // that cause's value.
                    creativeClose?.let {
                        result["appharbr_close_reason"] = it.value
                    }
                    
                    return result
                }
        }
        
        data class Opportunity(
            val adOpportunityParams: AdOpportunityParams
        ) : IAnalyticsEvent {
            override val name: String = "ads:view-opportunity"

            override val parameters: Map<String, String>
                get() {
                    // The three base keys go in first, so putAll can replace any of them if
                    // analyticsParams() returns the same keys.
                    val result = mutableMapOf(
                        "placement_ad_type" to adOpportunityParams.placementAdType.stringValue,
                        "placement" to adOpportunityParams.placementId,
                        "opportunity_id" to adOpportunityParams.opportunityId.toString(),
                    )
                    result.putAll(adOpportunityParams.analyticsParams())
                    return result
                }
        }

        /**
         * Receives the view params as an already-built map rather than an AdsViewParams.
         */
        data class Interrupt(
            val viewParams: Map<String, String>,
            val previousRuntimeId: String,
            val cause: ViewInterruptCause,
            val signal: ViewInterruptSignal,
            val millisecondsSinceViewStart: Long?
        ) : IAnalyticsEvent {
            override val name: String = "ads:view-interrupt"

            override val parameters: Map<String, String>
                get() {
                    val result = mutableMapOf<String, String>()
                    // viewParams are copied first so the interrupt-specific keys overwrite any
                    // same-named entries from the view.
                    result.putAll(viewParams)
                    result["previous_runtime_id"] = previousRuntimeId
                    result["interrupt_cause"] = cause.stringValue
                    result["interrupt_signal"] = signal.stringValue
                    // A null elapsed time leaves the key out entirely rather than writing a
                    // placeholder.
                    millisecondsSinceViewStart?.let {
                        result["milliseconds_since_view_start"] = it.toString()
                    }
                    return result
                }
        }

        data class Start(val common: AdOpportunityParams, val adInfo: WildAdInfo, val multipliers: AdScoreMultipliers) : IAnalyticsEvent {
            override val name: String get() =  "ads:view-start"


            override val parameters: Map<String, String>
                get() {
                    // Four sources are merged in order: opportunity params, the ad's internal
                    // params, the view params derived from the ad, then the multipliers. On a key
                    // clash the later source wins.
                    val params = common.analyticsParams(true).toMutableMap()
                    params.plusAssign(adInfo.internalParams)
                    params.plusAssign(common.getAdsViewParams(adInfo).dictionary)
                    params.plusAssign(multipliers.analyticsParams())
                    return params
                }
        }

        /**
         * Sent for a withheld [View.Start]: carries the withheld event's parameters
         * together with the reason it was dropped.
         */
        data class StartDropped(val withheld: IAnalyticsEvent, val reason: String) : IAnalyticsEvent {
            override val name: String get() = "ads:view-start-dropped"
            /**
             * Recomputed from the wrapped event on each read; if that event already has a
             * drop_reason key, the reason given here replaces it.
             */
            override val parameters: Map<String, String>
                get() = withheld.parameters + ("drop_reason" to reason)
        }

        data class Reward(override val common: AdsViewParams, val millisecondsSinceViewStart: Long, override val adInfo: WildAdInfo, val forceClose: ForceCloseSummary? = null, val creativeClose: CreativeBlockCause? = null) : IAdsViewEvent {
            override val name: String get() = "ads:view-reward"

            override val parameters: Map<String, String>
                get() {
                    // Works on a copy, so common's dictionary is left unchanged. internalParams is
                    // merged after milliseconds_since_view_start and would replace that key if it
                    // carried one.
                    val dictionary = common.dictionary.toMutableMap()
                    dictionary["milliseconds_since_view_start"] = millisecondsSinceViewStart.toString()
                    dictionary.putAll(adInfo.internalParams)
                    // force_close_shown is always sent; "false" when there is no
                    // force-close summary.
                    if (forceClose != null) {
                        dictionary["force_close_shown"] = forceClose.shown.toString()
                        // force_close_clicked is only present when a summary exists.
                        dictionary["force_close_clicked"] = forceClose.clicked.toString()
                    } else {
                        dictionary["force_close_shown"] = "false"
                    }
                    // Close reason of the in-creative block, when there is one.
                    creativeClose?.let { dictionary["appharbr_close_reason"] = it.value }
                    return dictionary
                }
        }

        data class OpportunityFail(val error: AdError, val adOpportunityParams: AdOpportunityParams) : IAnalyticsEvent {
            override val name: String get() = "ads:view-opportunity-fail"
            /**
             * The fixed keys go in first and analyticsParams() is merged over them, so it can
             * replace any of them; a null error message is sent as "Unknown error".
             */
            override val parameters: Map<String, String>
                get() =
                    mutableMapOf(
                        "placement_ad_type" to adOpportunityParams.placementAdType.stringValue,
                        "placement" to adOpportunityParams.placementId,
                        "opportunity_id" to adOpportunityParams.opportunityId.toString(),
                        "error_code" to error.errorCode(),
                        "error_description" to (error.message ?: "Unknown error")
                    ).also { it.plusAssign(adOpportunityParams.analyticsParams()) }
        }

        data class OpportunitySuccess(val adOpportunityParams: AdOpportunityParams) : IAnalyticsEvent {
            override val name: String get() = "ads:view-opportunity-success"
            /**
             * Builds the same map as OpportunityDecision, so the two events differ only in name.
             */
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement_ad_type" to adOpportunityParams.placementAdType.stringValue,
                    "placement" to adOpportunityParams.placementId,
                    "opportunity_id" to adOpportunityParams.opportunityId.toString()
                )
                    .also { it.plusAssign(adOpportunityParams.analyticsParams()) }
        }

        data class OpportunityDecision(
            val adOpportunityParams: AdOpportunityParams
        ) : IAnalyticsEvent {
            override val name: String get() = "ads:view-opportunity-decision"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement_ad_type" to adOpportunityParams.placementAdType.stringValue,
                    "placement" to adOpportunityParams.placementId,
                    "opportunity_id" to adOpportunityParams.opportunityId.toString()
                )
                    .also { it.plusAssign(adOpportunityParams.analyticsParams()) }
        }
    }

    object RewardedButtonView {
        data class Opportunity(
            val placement: String,
            val opportunityId: UUID,
        ) : IAnalyticsEvent {
            override val name = "ads:rewarded-button-view-opportunity"
            /**
             * Opportunity and Start send the same two keys, so both events carry matching
             * placement and opportunity_id values.
             */
            override val parameters get() = mapOf(
                "placement" to placement,
                "opportunity_id" to opportunityId.toString()
            )
        }

        data class Start(
            val placement: String,
            val opportunityId: UUID,
        ) : IAnalyticsEvent {
            override val name = "ads:rewarded-button-view-start"
            override val parameters get() = mapOf(
                "placement" to placement,
                "opportunity_id" to opportunityId.toString()
            )
        }

        data class Fail(
            val placement: String,
            val opportunityId: UUID,
            val error: AdError,
        ) : IAnalyticsEvent {
            override val name = "ads:rewarded-button-view-fail"
            /**
             * When the error has no message, error_description falls back to "Unknown error", so
             * the key is always present.
             */
            override val parameters
                get() = mapOf(
                    "placement" to placement,
                    "opportunity_id" to opportunityId.toString(),
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                )
        }

    }

    /**
     * Events for the ads-menu pop-up: a show event carrying the launches count and a use event
     * carrying the chosen option as given.
     */
    object AdsMenu {
        data class PopUpShow(val launches: Int) : IAnalyticsEvent {
            override val name: String get() =  "ads-menu:pop-up-show"
            override val parameters: Map<String, String>
                get() = mapOf("launches" to launches.toString())
        }
        data class PopUpUse(val chose: String) : IAnalyticsEvent {
            override val name: String get() =  "ads-menu:pop-up-use"
            override val parameters: Map<String, String>
                get() = mapOf("chose" to chose)
        }
    }

    object AdRevenue {
        data class Attributes(var attributes: HashMap<String, String>) : IAnalyticsEvent {
            override val name: String get() =  "ad:revenue"
            /**
             * Returns the attributes map itself, not a copy, so entries added to it or a
             * reassigned map show up in later reads. Being a var in a data class, it also feeds
             * equals and hashCode.
             */
            override val parameters: Map<String, String> get() = attributes
        }
    }
}
