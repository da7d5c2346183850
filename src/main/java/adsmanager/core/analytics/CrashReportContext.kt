/*
 * Where product breadcrumbs and the session identity go for crash reports. No crash reporter is
 * linked in this app, so the linked context writes them to the SDK log.
 */
package adsmanager.core.analytics

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger

/** Session identifiers shared by crash reports, analytics events and telemetry detail records. */
data class SdkSessionKeys(
    val runtimeId: String,
    val playerId: String,
    val firstInstallId: String,
    val projectId: String,
    val environment: String,
    val webViewVersion: String,
)

interface CrashReportContext {
    fun logEvent(name: String, parameters: Map<String, String>)

    fun setSessionKeys(keys: SdkSessionKeys)

    fun logError(code: String, message: String)
}

fun linkedCrashReportContext(): CrashReportContext = LogCrashReportContext

private object LogCrashReportContext : CrashReportContext {
    override fun logEvent(name: String, parameters: Map<String, String>) =
        WildLogger.log("[CrashReport] breadcrumb $name $parameters", LogLevel.DEBUG)

    override fun setSessionKeys(keys: SdkSessionKeys) =
        WildLogger.log("[CrashReport] session keys $keys", LogLevel.DEBUG)

    override fun logError(code: String, message: String) =
        WildLogger.log("[CrashReport] error $code $message", LogLevel.DEBUG)
}

/** The events logged as crash-report breadcrumbs when the config names none. */
object FirebaseBreadcrumbs {
    val DEFAULT_EVENTS: List<String> = listOf(
        "ads:initialization-start",
        "ads:initialization-success",
        "ads:initialization-fail",
        "ads:mediation-initialization-fail",
        "ads:view-start",
        "ads:view-fail",
        "ads:view-close",
        "ads:internal-error",
    )
}
