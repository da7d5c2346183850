/*
 * The enumerated values analytics events carry: why initialization failed, why there was no fill,
 * which cache-event streams are sent, and how a cache-result chunk ended.
 */
package adsmanager.core.analytics

enum class SdkInitFailureReason(val value: String) {
    INVALID_PLAYER_ID("invalid_player_id"),
    CONFIG_FETCH_ATTEMPT_FAILED("config_fetch_attempt_failed"),
    DISABLED_BY_CONFIG("disabled_by_config"),
    TOTAL_MEMORY_BELOW_MINIMUM("total_memory_below_minimum"),
    MEDIATION_INIT_FAILED("mediation_init_failed");

    /** A skip is a deliberate decision not to run the SDK, not a failure to run it. */
    fun isSkip(): Boolean = this == DISABLED_BY_CONFIG || this == TOTAL_MEMORY_BELOW_MINIMUM
}

enum class NoFillReason(val value: String) {
    NOT_INITIALIZED("not_initialized"),
    NO_CACHED_AD("no_cached_ad"),
}

enum class CacheEventsMode(val value: String, val sendsLegacyEvents: Boolean, val sendsCacheResult: Boolean) {
    LEGACY("legacy", true, false),
    CACHE_RESULT("cache_result", false, true),
    BOTH("both", true, true);

    companion object {
        fun fromValue(value: String): CacheEventsMode? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}

enum class CacheResultOutcome(val value: String) {
    FAIL_BATCH("fail_batch"),
    SUCCESS("success"),
    CLOSED_ABANDONED("closed_abandoned"),
    CLOSED_BACKGROUND("closed_background"),
}
