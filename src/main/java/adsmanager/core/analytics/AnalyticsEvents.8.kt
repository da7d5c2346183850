/*
 * Defines the ad analytics events, each a data class with a fixed event name and a
 * string-to-string parameter map rebuilt every time it is read. Events are grouped by topic:
 * consent updates, ad view stages and rewarded-button views. View events also implement
 * IAdsViewEvent, exposing an AdsViewParams block whose dictionary forms the base of their
 * parameters.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.mediation.WildAdInfo
import java.util.UUID

object AnalyticsEvents {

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
                adType = opportunity.adType,
                adNetworkName = adInfo.adNetworkName,
                adUnitId = adInfo.adUnitId,
                revenue = adInfo.revenue,
                mediationId = adInfo.mediationId.toString(),
                viewOpportunityId = opportunity.id.toString(),
                reportedAdType = adInfo.adType,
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
                adType = opportunity.adType,
                adNetworkName = adInfo.adNetworkName,
                adUnitId = adInfo.adUnitId,
                revenue = adInfo.revenue,
                mediationId = adInfo.mediationId.toString(),
                viewOpportunityId = opportunity.id.toString(),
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
}
