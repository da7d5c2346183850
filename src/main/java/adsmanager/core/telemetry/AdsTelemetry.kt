/*
 * The telemetry sinks the SDK records into: AdsTelemetry for event counts and error reports, and
 * AdsTelemetryController for the lifecycle the ads manager drives (start, config, session keys,
 * foreground and background). The no-op versions keep telemetry silent when none is wired.
 */
package adsmanager.core.telemetry

import adsmanager.core.analytics.SdkSessionKeys
import adsmanager.core.configuration.TelemetryConfig

interface AdsTelemetry {
    fun countEvent(eventName: String, params: Map<String, String>)

    fun reportError(code: TelemetryErrorCode, message: String, throwable: Throwable? = null)
}

interface AdsTelemetryController : AdsTelemetry {
    fun start(identity: TelemetryIdentity)

    fun applyConfig(config: TelemetryConfig)

    fun setSessionKeys(keys: SdkSessionKeys)

    fun onBackground()

    fun onForeground()
}

object NoOpAdsTelemetry : AdsTelemetry {
    override fun countEvent(eventName: String, params: Map<String, String>) = Unit

    override fun reportError(code: TelemetryErrorCode, message: String, throwable: Throwable?) = Unit
}

object NoOpAdsTelemetryController : AdsTelemetryController, AdsTelemetry by NoOpAdsTelemetry {
    override fun start(identity: TelemetryIdentity) = Unit

    override fun applyConfig(config: TelemetryConfig) = Unit

    override fun setSessionKeys(keys: SdkSessionKeys) = Unit

    override fun onBackground() = Unit

    override fun onForeground() = Unit
}

/** Error codes reported once per run; [source] names the part of the SDK that raised them. */
enum class TelemetryErrorCode(val source: String) {
    SINGULAR_REVENUE_FAILED("analytics"),
    FIREBASE_IMPRESSION_FAILED("analytics"),
    META_REVENUE_FAILED("analytics"),
    INVALID_PLAYER_ID_INIT("initialization"),
    INVALID_PLAYER_ID_UPDATE("initialization"),
    CONFIG_API_RESPONSE_ERROR("configuration"),
    CONFIG_DECODE_FAILED("configuration"),
    LEVELPLAY_CONFIG_MISSING("mediation"),
    APPHARBR_INIT_FAILED("mediation"),
    WEBVIEW_PRELOAD_FAILED("mediation"),
}
