/*
 * Defines the analytics events the ad stack reports, each a data class that gives a fixed event
 * name and rebuilds its string parameter map on every read. Most maps are built by merging smaller
 * maps from shared parameter objects such as AdOpportunityParams, AdsViewParams, WildAdInfo and
 * the score multipliers. The merge order matters, because a key from a later source replaces the
 * same key from an earlier one. Events hold no shared state: StartDropped wraps another event and
 * reuses its parameters, and AdRevenue passes its attribute map straight through.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.mediation.CreativeBlockCause
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.forceclose.ForceCloseSummary

// Analytics event types, grouped by feature; each gives its event name and the
// parameters sent with it.
class AnalyticsEvents {

    class View {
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

    /**
     * Events for the ads-menu pop-up: a show event carrying the launches count and a use event
     * carrying the chosen option as given.
     */
    class AdsMenu {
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

    class AdRevenue {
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
