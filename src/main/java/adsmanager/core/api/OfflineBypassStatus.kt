/*
 * An immutable snapshot of device network conditions, together with whether offline bypass is
 * active.
 */
package adsmanager.core.api

data class OfflineBypassStatus(
    val isBypassing: Boolean,
    val airplaneMode: Boolean,
    val wifiEnabled: Boolean,
    val mobileDataEnabled: Boolean,
    val hasActiveNetwork: Boolean,
    val trigger: String
)
