/*
 * Defines ad-view analytics events, each pairing a fixed event name with a string-to-string
 * parameter map built from the data it carries. Every parameters getter starts a fresh mutable map
 * and merges its sources in a fixed order, so when two sources share a key the later one wins.
 * Nothing is cached: each read of parameters rebuilds the map from the event's fields.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.internal.ViewInterruptCause
import adsmanager.core.internal.ViewInterruptSignal
import adsmanager.core.mediation.CreativeBlockCause
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.forceclose.ForceCloseSummary

/**
 * Holds no state and serves only to group the nested event classes.
 */
class AnalyticsEvents {
    
    class View {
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
    }
}
