/*
 * Defines the UI hooks a guard drives during blocking: show with the config, hide when blocking
 * ends, and pause to drop UI references on lifecycle changes.
 */
package adsmanager.core.offline

import adsmanager.core.configuration.OfflineBypassConfig

/**
 * Optional SDK UI shown by [OfflineBypassMonitor] while prevention blocks a new ad show.
 *
 * Implement this interface in any host UI layer. `adsmanager-core` remains Android-UI-free.
 */
interface BlockingPopup {
    /**
     * Shows the blocking UI anchored to host activity lifecycle owned by implementation.
     * Must not start, cancel, or refresh ad loads.
     */
    fun show(config: OfflineBypassConfig)

    fun hide()

    /**
     * Releases UI references during host lifecycle changes without mutating guard state.
     */
    fun pause()
}
