/*
 * Defines the analytics events reported while the SDK and its mediation networks initialize. Each
 * event is a data class implementing IAnalyticsEvent, with a fixed name and a parameters getter
 * that builds a fresh string map on every read. Durations and the Fail timestamp come from
 * System.currentTimeMillis() at the moment parameters is read, not when the event was built. A
 * null error message is sent as "Unknown error", and a null consent flag is sent as "unset".
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError

object AnalyticsEvents {

    /**
     * Initialization analytics events
     * Tracks SDK and mediation initialization lifecycle
     */
    object Initialization {

        /**
         * SDK initialization failure
         * @param error Error details
         * @param retryCount Number of retry attempts
         * @param startTimestamp Timestamp when initialization started
         * @param analyticsStack Analytics stack used
         * @param failureReason Categorized reason for failure (optional)
         */
        data class Fail(
            val error: AdError,
            val retryCount: Int,
            val startTimestamp: Long,
            val failureReason: SdkInitFailureReason? = null,
            val analyticsStack: String,
            val startMediation: Boolean = true
        ) : IAnalyticsEvent {
            override val name: String = "ads:initialization-fail"
            /**
             * Because this is a getter, each read rebuilds the map and re-reads the clock. For
             * example, a startTimestamp of 1000 read at 4500 gives an initialization_duration of
             * "3500". The duration and the timestamp entries use separate clock reads.
             */
            override val parameters
                get() = mutableMapOf<String, String>(
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                    "retry_count" to retryCount.toString(),
                    "initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                    "analytics_stack" to analyticsStack,
                    "timestamp" to System.currentTimeMillis().toString(),
                    "start_mediation" to startMediation.toString(),
                ).apply {
                    // The failure_reason key is added only when a reason was supplied, so
                    // consumers must tolerate its absence.
                    failureReason?.let { reason ->
                        put("failure_reason", reason.value)
                    }
                    // The is_skip key is always present. It is "false" when failureReason is null,
                    // and otherwise it is the result of reason.isSkip().
                    put("is_skip", (failureReason != null && failureReason.isSkip()).toString())
                }
        }

        /**
         * Mediation SDK initialization failure
         */
        data class MediationFail(
            val mediation: String,
            val sdkVersion: String,
            val startTimestamp: Long,
            val error: AdError
        ) : IAnalyticsEvent {
            override val name: String = "ads:mediation-initialization-fail"
            /**
             * Measures the duration from startTimestamp to the time this getter runs, the same way
             * Fail does.
             */
            override val parameters
                get() = mutableMapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                    "mediation_initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                )
        }

        /**
         * Mediation SDK initialization started
         */
        data class MediationStart(
            val mediation: String,
            val sdkVersion: String,
            val userConsent: Boolean?,
        ) : IAnalyticsEvent {
            override val name: String = "ads:mediation-initialization-start"
            /**
             * The consent flag is sent as "true", "false" or "unset"; "unset" is used when no
             * value was given.
             */
            override val parameters
                get() = mapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "user_consent" to (userConsent?.toString() ?: "unset"),
                )
        }

        /**
         * Reports a completed mediation initialization, with an optional map of extra string
         * parameters.
         */
        data class MediationSuccess(
            val mediation: String,
            val sdkVersion: String,
            val startTimestamp: Long,
            val userConsent: Boolean?,
            val extraParams: Map<String, String> = emptyMap(),
        ) : IAnalyticsEvent {
            override val name: String = "ads:mediation-initialization-success"
            /**
             * Keys in extraParams are merged last, so a duplicate key such as "mediation"
             * overrides the built-in value.
             */
            override val parameters
                get() = mapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "mediation_initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                    "user_consent" to (userConsent?.toString() ?: "unset"),
                ) + extraParams
        }

        data class ConfigInvalid(
            val mediation: String,
            val configField: String,
            val configValue: String,
            val reason: String,
        ) : IAnalyticsEvent {
            override val name: String = "ads:config-invalid"
            /**
             * The reason is sent under the failure_reason key, the same key Fail uses for its
             * categorized reason.
             */
            override val parameters
                get() = mapOf(
                    "mediation" to mediation,
                    "config_field" to configField,
                    "config_value" to configValue,
                    "failure_reason" to reason,
                )
        }
    }
}
