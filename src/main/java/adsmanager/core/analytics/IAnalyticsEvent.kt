/*
 * The shapes every analytics event takes: a name and a string map of parameters. Cache events also
 * carry the common cache params, view events the view params and the served ad's info.
 */
package adsmanager.core.analytics

import adsmanager.core.mediation.WildAdInfo

interface IAnalyticsEvent {
    val name: String
    val parameters: Map<String, String>
}

interface IAdsCacheEvent : IAnalyticsEvent {
    val common: AdsCommonParams
}

interface IAdsViewEvent : IAnalyticsEvent {
    val common: AdsViewParams
    val adInfo: WildAdInfo?
}
