/*
 * Bid-ceiling settings (MAX only): an absolute value or a multiple of a base eCPM, with per
 * ad-unit overrides.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class BidCeilingAlgorithm { ABSOLUTE, MULTIPLIER }

@Serializable
enum class BidCeilingBaseEcpm { FIRST_CACHED, LAST_CACHED, LAST_PAID }

@Serializable
data class BidCeilingConfig(
    val enabled: Boolean = false,
    val algorithm: BidCeilingAlgorithm = BidCeilingAlgorithm.ABSOLUTE,
    val fixedValue: Double? = null,
    val multiplier: Double? = null,
    val baseEcpm: BidCeilingBaseEcpm = BidCeilingBaseEcpm.LAST_CACHED,
    val adUnits: Map<String, BidCeilingConfig> = emptyMap(),
)
