/*
 * Labels where a floor price came from, each with a lowercase string value.
 */
package adsmanager.core.mediation.nefta

enum class NeftaFloorSource(val value: String) {
    NEFTA("nefta"),
    NEFTA_UNPRICED("nefta_unpriced"),
    FALLBACK("fallback"),
    NONE("none"),
}
