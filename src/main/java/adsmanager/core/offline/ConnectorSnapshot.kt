package adsmanager.core.offline

/**
 * Connector states read from Android; a value is null when it could not be read.
 */
data class ConnectorSnapshot(
    val airplaneMode: Boolean?,
    val wifiEnabled: Boolean?,
    val mobileDataEnabled: Boolean?,
    val hasActiveNetwork: Boolean?
)
