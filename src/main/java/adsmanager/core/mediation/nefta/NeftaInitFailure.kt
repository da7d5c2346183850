/*
 * Reasons Nefta initialization can fail, each carrying the string value sent to analytics and
 * logs.
 */
package adsmanager.core.mediation.nefta

internal enum class NeftaInitFailure(val value: String) {
    MODULE_MISSING("module_missing"),
    NO_APP_ID("no_app_id"),
    MEDIATION_NOT_SUPPORTED("mediation_not_supported"),
    SDK_THREW("sdk_threw"),
    INVALID_INIT_RESPONSE("invalid_init_response"),
}
