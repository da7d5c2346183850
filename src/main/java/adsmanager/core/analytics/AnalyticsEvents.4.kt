/*
 * Builds the names and string-keyed parameter maps for analytics events about blocked creatives,
 * custom ad impressions and configuration fetches. Each event is a data class implementing
 * IAnalyticsEvent with a fixed name and a parameters getter that rebuilds its map from the
 * constructor values on every read. Optional values are added only when present, and some only
 * when non-empty, so missing data leaves a key out rather than sending an empty value.
 * Initialization also offers a plain session-parameter map derived from the optimization type.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdType
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.configuration.NeftaOptimizationType
import adsmanager.core.mediation.CreativeBlock
import adsmanager.core.mediation.CreativeBlockCause
import adsmanager.core.mediation.CreativeBlockStage

class AnalyticsEvents {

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
    }

}
