/*
 * A stateless singleton with empty methods, so a guard can call show, hide and pause without
 * checks while no UI ever appears.
 */
package adsmanager.core.offline

import adsmanager.core.configuration.OfflineBypassConfig

/**
 * Non-UI popup used when a consumer wants prevention without a SDK-owned dialog.
 */
object NoBlockingPopup : BlockingPopup {
    override fun show(config: OfflineBypassConfig) {
        // Intentionally no-op.
    }

    override fun hide() {
        // Intentionally no-op.
    }

    override fun pause() {
        // Intentionally no-op.
    }
}
