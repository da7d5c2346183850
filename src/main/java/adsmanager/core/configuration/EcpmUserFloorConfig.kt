/*
 * Serializable settings whose defaults fill omitted fields, such as enabled false and listSize 30.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class EcpmUserFloorConfig(
    val enabled: Boolean = false,
    val percentile: Int = 0,
    val listSize: Int = 30,
    val minHistory: Int = 5,
    val minShowPercentage: Int = 0
)
