package adsmanager.core.mediation.nefta

/**
 * Outcome labels for an insight request, each with a lowercase string value.
 */
enum class NeftaInsightResult(val value: String) {
    PRICED("priced"),
    UNPRICED("unpriced"),
    NO_INSIGHT("no_insight"),
    TIMEOUT("timeout"),
}
