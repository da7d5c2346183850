/*
 * Defines the analytics events sent during ad initialization. Each event is an IAnalyticsEvent
 * with a fixed name and a parameters map that is rebuilt every time it is read. Because parameters
 * is a getter, timestamps and durations come from System.currentTimeMillis() when the map is read,
 * not when the event is created, so it should be read when the event is sent. Optional values are
 * left out of the map entirely rather than sent as empty strings.
 */
package adsmanager.core.analytics

import adsmanager.core.configuration.ConfigSource
import adsmanager.core.configuration.NeftaOptimizationType

// Nested event classes for the initialization stage (start, success, failure and web view preload failure)
// and the parameters each one reports.
object AnalyticsEvents {

    object Initialization {
        data class Start(val webViewVersion: String, val startMediation: Boolean = true) : IAnalyticsEvent {
            override val name = "ads:initialization-start"
            /**
             * The timestamp is taken on each read, so two reads of the same event can give
             * different values.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "timestamp" to System.currentTimeMillis().toString(),
                    "webview_version" to webViewVersion,
                    "start_mediation" to startMediation.toString()
                )
        }

        /**
         * startTimestamp must be the millisecond clock value captured when initialization began.
         * The duration is now minus that value, so a start of 1000 read at 1750 gives "750".
         * configSource defaults to the REMOTE value.
         */
        data class Success(val startTimestamp: Long, val analyticsStack: String, val startMediation: Boolean = true, val configSource: String = ConfigSource.REMOTE.value) : IAnalyticsEvent {
            override val name = "ads:initialization-success"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                    "analytics_stack" to analyticsStack,
                    "timestamp" to System.currentTimeMillis().toString(),
                    "start_mediation" to startMediation.toString(),
                    "config_source" to configSource
                )
        }

        data class NeftaStart(val sdkVersion: String, val optimizationType: NeftaOptimizationType, val userConsent: Boolean) : IAnalyticsEvent {
            override val name = "ads:nefta-initialization-start"
            /**
             * Kotlin's map plus lets the right-hand map win, so if sessionParams returns a key
             * that also appears here, its value replaces the one from this map.
             */
            override val parameters: Map<String, String>
                get() = mapOf(
                    "nefta_sdk_version" to sdkVersion,
                    "nefta_optimization_type" to optimizationType.name,
                    "user_consent" to userConsent.toString()
                ) + sessionParams(optimizationType)
        }

        data class NeftaSuccess(val sdkVersion: String, val nuid: String, val durationMs: Long) : IAnalyticsEvent {
            override val name = "ads:nefta-initialization-success"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "nefta_sdk_version" to sdkVersion,
                    "nefta_nuid" to nuid,
                    "nefta_initialization_duration" to durationMs.toString()
                )
        }

        data class NeftaFail(val errorCode: String, val errorDescription: String, val sdkVersion: String?, val durationMs: Long?) : IAnalyticsEvent {
            override val name = "ads:nefta-initialization-fail"
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("error_code", errorCode)
                    put("error_description", errorDescription)
                    sdkVersion?.let { put("nefta_sdk_version", it) }
                    durationMs?.let { put("nefta_initialization_duration", it.toString()) }
                }
        }

        data class WebViewPreloadFail(val mediation: String, val sdkVersion: String, val errorType: String, val errorMessage: String?) : IAnalyticsEvent {
            override val name = "ads:webview-preload-fail"
            override val parameters: Map<String, String>
                get() {
                    val params = mutableMapOf(
                        "mediation" to mediation,
                        "sdkVersion" to sdkVersion,
                        "error_code" to errorType,
                        "timestamp" to System.currentTimeMillis().toString()
                    )
                    // A null, empty or whitespace-only message drops error_description completely,
                    // leaving only the error type under error_code.
                    errorMessage?.takeIf { it.isNotBlank() }?.let { params["error_description"] = it }
                    return params
                }
        }
    }

}
