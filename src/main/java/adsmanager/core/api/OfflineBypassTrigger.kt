/*
 * String constants naming what caused an offline-bypass status report, stored in
 * OfflineBypassStatus.trigger.
 */
package adsmanager.core.api

object OfflineBypassTrigger {
    const val CONFIG = "config"
    const val NETWORK = "network"
    const val AIRPLANE_MODE = "airplane_mode"
    const val WIFI_STATE = "wifi_state"
    const val FOREGROUND = "foreground"
    const val LISTENER = "listener"
    const val QUERY = "query"
}
