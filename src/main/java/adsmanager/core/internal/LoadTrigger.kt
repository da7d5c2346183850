/*
 * What started an ad load; value is the text analytics carries.
 */
package adsmanager.core.internal

enum class LoadTrigger(val value: String) {
    INITIALIZATION("initialization"),
    MANUAL_CACHE_START("manual_cache_start"),
    APP_FOREGROUND("app_foreground"),
    CONFIG_CHANGE("config_change"),
    CACHE_MISS("cache_miss"),
    EXPLICIT("explicit"),
    RETRY_AFTER_FAILURE("retry_after_failure"),
    RELOAD_AFTER_CLOSE("reload_after_close"),
    RELOAD_AFTER_DISPLAY_FAILURE("reload_after_display_failure"),
    RELOAD_AFTER_CREATIVE_BLOCK("reload_after_creative_block"),
    EXPIRED_RELOAD("expired_reload"),
    RELOAD_AFTER_EXPIRY_FAILURE("reload_after_expiry_failure"),
    NEFTA_SLOT_RELEASED("nefta_slot_released"),
    NEFTA_TRACK_RELEASED("nefta_track_released"),
    NEFTA_TRACK_COOLDOWN("nefta_track_cooldown"),
}

/** How one cache attempt ended. */
enum class CacheResult { SUCCESS, FAIL }
