/*
 * Sends AdQuality events to the served reporting endpoint when reporting is on: each event is
 * posted as JSON with the project identity, on a background thread, with the served timeout.
 * Nothing is sent while reporting is off or no URL is served.
 */
package adsmanager.core.adquality

import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdQualityConfig
import adsmanager.core.utils.WildLogger
import adsmanager.core.utils.postJson
import java.util.concurrent.Executors
import org.json.JSONObject

internal class AdQualityReporter : IAdQualityReporter {
    @Volatile private var config = AdQualityConfig()
    @Volatile private var projectId = ""
    @Volatile private var environment = ""
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "AdQuality-reporter").apply { isDaemon = true } }

    override fun onConfigurationChanged(config: AdQualityConfig) {
        this.config = config
    }

    override fun setIdentity(projectId: String, environment: String) {
        this.projectId = projectId
        this.environment = environment
    }

    override fun report(eventName: String, parameters: Map<String, String>) {
        val current = config
        if (!current.enableReporting || current.reportingURL.isBlank()) return
        val body = JSONObject()
            .put("event", eventName)
            .put("project_id", projectId)
            .put("environment", environment)
            .put("parameters", JSONObject(parameters))
            .toString()
        val timeoutMs = (current.reportingTimeoutSeconds * 1000).toInt()
        sender.execute {
            try {
                val status = postJson(current.reportingURL, body, timeoutMs)
                WildLogger.log("[AdQuality] report sent event=$eventName status=$status", LogLevel.DEBUG)
            } catch (e: Exception) {
                WildLogger.log("[AdQuality] report failed event=$eventName error=${e.javaClass.simpleName}", LogLevel.DEBUG)
            }
        }
    }
}
