/*
 * Defines analytics event value types, each exposing a fixed event name and a string-to-string
 * parameter map built from its fields. The parameter maps are computed getters, so every read
 * builds a new map. For the error and cache-cleared events, each read also stamps a fresh
 * wall-clock timestamp, taken when the map is read rather than when the event was built. The
 * offline bypass events flatten a status object and flags into strings, and none of them carries a
 * timestamp.
 */
package adsmanager.core.analytics

import adsmanager.core.api.OfflineBypassStatus

// Nested event types for internal errors, low-memory cache clearing and offline bypass,
// each providing its event name and parameter map.
class AnalyticsEvents {
    object Internal {
        data class Error(
            val source: String,
            val errorCode: String,
            val errorDescription: String
        ) : IAnalyticsEvent {
            override val name = "ads:internal-error"
            /**
             * Two reads of parameters on the same Error can give different timestamp values, and
             * data class equality ignores the timestamp because it is not a constructor property.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "error_source" to source,
                    "error_code" to errorCode,
                    "error_description" to errorDescription,
                    "timestamp" to System.currentTimeMillis().toString()
                )
        }
    }

    object MemoryManagement {
        data class CacheCleared(
            val freeMemoryMB: Long,
            val thresholdMB: Long,
            val interstitialCleared: Boolean,
            val rewardedCleared: Boolean,
            val bannerCleared: Boolean,
            val totalAdsCleared: Int
        ) : IAnalyticsEvent {
            override val name = "ads:cache-cleared-low-memory"
            /**
             * totalAdsCleared is passed in, not counted from the three flags, so the count and the
             * flags are reported exactly as the caller supplied them; Boolean values become "true"
             * or "false".
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "free_memory_mb" to freeMemoryMB.toString(),
                    "memory_threshold_mb" to thresholdMB.toString(),
                    "ads_cleared_count" to totalAdsCleared.toString(),
                    "interstitial_cleared" to interstitialCleared.toString(),
                    "rewarded_cleared" to rewardedCleared.toString(),
                    "banner_cleared" to bannerCleared.toString(),
                    "timestamp" to System.currentTimeMillis().toString()
                )
        }
    }

    object OfflineBypass {
        data class Verdict(
            val status: OfflineBypassStatus,
            val internetOnly: Boolean,
            val showBlockingPopup: Boolean
        ) : IAnalyticsEvent {
            override val name = "ads:offline-bypass"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "is_bypassing" to status.isBypassing.toString(),
                    "bypass_trigger" to status.trigger,
                    "airplane_mode" to status.airplaneMode.toString(),
                    "wifi_enabled" to status.wifiEnabled.toString(),
                    "mobile_data_enabled" to status.mobileDataEnabled.toString(),
                    "has_active_network" to status.hasActiveNetwork.toString(),
                    "internet_only" to internetOnly.toString(),
                    "show_blocking_popup" to showBlockingPopup.toString()
                )
        }

        data class Popup(
            val action: String,
            val failureReason: String?
        ) : IAnalyticsEvent {
            override val name = "ads:offline-bypass-popup"
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("popup_action", action)
                    // When failureReason is null, the failure_reason key is left out entirely. A
                    // popup with only an action therefore yields a one-entry map instead of a null
                    // or placeholder value.
                    failureReason?.let { put("failure_reason", it) }
                }
        }

        data class ReadFail(
            val connector: String,
            val failureReason: String
        ) : IAnalyticsEvent {
            override val name = "ads:offline-bypass-read-fail"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "connector" to connector,
                    "failure_reason" to failureReason
                )
        }
    }
}
