/*
 * String constants for popup outcomes, paired as success and failure for showing, hiding and
 * opening settings.
 */
package adsmanager.core.offline

/**
 * Stable SDK-owned diagnostic actions emitted when an optional [BlockingPopup] changes UI state.
 */
object BlockingPopupAction {
    const val SHOWN = "SHOWN"
    const val SHOW_FAILED = "SHOW_FAILED"
    const val HIDDEN = "HIDDEN"
    const val HIDE_FAILED = "HIDE_FAILED"
    const val SETTINGS_OPENED = "SETTINGS_OPENED"
    const val SETTINGS_FAILED = "SETTINGS_FAILED"
}
