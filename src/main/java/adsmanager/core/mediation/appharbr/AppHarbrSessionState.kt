/*
 * Lists the possible states of an AppHarbr session, each paired with a lowercase snake_case string
 * value.
 */
package adsmanager.core.mediation.appharbr

enum class AppHarbrSessionState(val value: String) {
    DISABLED("disabled"),
    MODULE_MISSING("module_missing"),
    KEY_MISSING("key_missing"),
    MEDIATION_UNSUPPORTED("mediation_unsupported"),
    INITIALIZED("initialized"),
    INIT_PENDING("init_pending"),
    INIT_FAILED("init_failed"),
}
