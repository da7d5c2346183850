/*
 * Told of every change of the offline-bypass status.
 */
package adsmanager.core.api

fun interface IOfflineBypassListener {
    fun onOfflineBypassChanged(status: OfflineBypassStatus)
}
