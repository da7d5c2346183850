package adsmanager.core.mediation.appharbr

/**
 * Settings handed to the bridge's initialize; toString shows the debug flag, blocked domains and
 * mute setting but omits apiKey.
 */
data class AppHarbrInitSettings(
    val apiKey: String,
    val debug: Boolean,
    val debugBlockDomains: List<String>,
    val muteAds: Boolean = false,
) {
    /** Leaves the API key out so it never ends up in logs. */
    override fun toString(): String =
        "AppHarbrInitSettings(debug=$debug, debugBlockDomains=$debugBlockDomains, muteAds=$muteAds)"
}
