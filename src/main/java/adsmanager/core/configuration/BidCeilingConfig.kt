/*
 * Bid-ceiling settings (MAX only): an absolute value or a multiple of a base eCPM, with per
 * ad-unit overrides whose null fields inherit the section's values.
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
    val fixedValue: Double = 0.0,
    val multiplier: Double = 0.0,
    val baseEcpm: BidCeilingBaseEcpm = BidCeilingBaseEcpm.LAST_CACHED,
    val adUnits: Map<String, BidCeilingAdUnitOverride> = emptyMap(),
)

@Serializable
data class BidCeilingAdUnitOverride(
    val enabled: Boolean? = null,
    val algorithm: BidCeilingAlgorithm? = null,
    val fixedValue: Double? = null,
    val multiplier: Double? = null,
    val baseEcpm: BidCeilingBaseEcpm? = null,
) {
    fun toConfig(section: BidCeilingConfig): BidCeilingConfig = BidCeilingConfig(
        enabled = enabled ?: section.enabled,
        algorithm = algorithm ?: section.algorithm,
        fixedValue = fixedValue ?: section.fixedValue,
        multiplier = multiplier ?: section.multiplier,
        baseEcpm = baseEcpm ?: section.baseEcpm,
    )
}
