package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome

object AnalyticsEvents {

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
}
