/*
 * Who is sending telemetry: the game, its SDK environment, the platform and the SDK version. The
 * sanitized copy carries governed tag values only; the resource attributes describe the sender.
 */
package adsmanager.core.telemetry

data class TelemetryIdentity(
    val gameId: String,
    val sdkEnvironment: String,
    val platform: String,
    val sdkVersion: String,
) {
    private val fields get() = listOf(gameId, sdkEnvironment, platform, sdkVersion)

    fun sanitized(): TelemetryIdentity = TelemetryIdentity(
        TelemetryTags.value(gameId),
        TelemetryTags.value(sdkEnvironment),
        TelemetryTags.value(platform),
        TelemetryTags.value(sdkVersion),
    )

    /** How many fields the sanitizer had to change. */
    fun rejectedTagCount(): Int = fields.count { TelemetryTags.value(it) != it }

    fun resourceAttributes(): List<OtlpAttribute> = listOf(
        OtlpAttribute("service.name", OtlpAnyValue("wildlife-ads-sdk")),
        OtlpAttribute("service.version", OtlpAnyValue(sdkVersion)),
    )
}
