/*
 * Holds serializable settings for an offline popup, with a default for every field, and helpers
 * that find blank popup texts and fill them with the defaults.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class OfflineBypassConfig(
    val enabled: Boolean = false,
    val includePayingUsers: Boolean = false,
    val graceSeconds: Int = 5,
    val showBlockingPopup: Boolean = true,
    val popupTitle: String = "No internet connection",
    val popupMessage: String = "Turn on Wi-Fi or mobile data to keep playing.",
    val popupButton: String = "Open settings",
    val internetOnly: Boolean = false,
) {
    /**
     * Keyed by property name and rebuilt on every read, so a title of only spaces shows up here as
     * {popupTitle="  "}.
     */
    val blankPopupWords: Map<String, String>
        get() = mapOf(
            "popupTitle" to popupTitle,
            "popupMessage" to popupMessage,
            "popupButton" to popupButton,
        ).filterValues { it.isBlank() }

    fun withPopupWordsOrDefaults(): OfflineBypassConfig {
        val defaults = OfflineBypassConfig()
        // copy keeps all other fields as they are, and only blank texts take the default wording.
        return copy(
            popupTitle = popupTitle.ifBlank { defaults.popupTitle },
            popupMessage = popupMessage.ifBlank { defaults.popupMessage },
            popupButton = popupButton.ifBlank { defaults.popupButton },
        )
    }
}
