/*
 * Defines analytics events for banner view opportunities and ad cache outcomes, each with a fixed
 * event name and a string-to-string parameter map. The parameter maps are built in getters, so
 * they are rebuilt from the event's fields on every read. Cache events start from the shared
 * common dictionary and add their own keys. The Fail event can also be built straight from a
 * CacheRequest.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.internal.CacheRequest

object AnalyticsEvents {

    /**
     * The three banner events all report placement and opportunity_id, so the start, fail and stop
     * events of one opportunity can be matched by its id.
     */
    object Banner {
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
    }
}
