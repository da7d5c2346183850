/*
 * A source that delivers labelled signals from start until stop releases its listeners.
 */
package adsmanager.core.offline

/**
 * Source of platform wake-up signals. A signal is never treated as proof of connectivity; it only
 * asks [OfflineBypassMonitor] to read current connector facts again.
 */
interface ConnectivitySignals {
    fun start(onSignal: (source: String) -> Unit)

    fun stop()
}
