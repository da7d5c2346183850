/*
 * Holds the bid floor settings as a serializable value, where only enabled is required, so
 * decoding input that omits the other fields falls back to the AUTO base eCPM, the DYNAMIC
 * algorithm and default nested configs.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * For adIdMultiplier, 0.5 gives a null servedAdIdMultiplier and 1.5 passes through unchanged.
 */
@Serializable
data class BidFloorConfig(
    val enabled: Boolean,
    val baseEcpmCalculation:BaseEcpmCalculation=BaseEcpmCalculation.AUTO,
    val algorithm: BidFloorAlgorithm = BidFloorAlgorithm.DYNAMIC,
    val dynamicBidFloorConfig: DynamicBidFloorConfig = DynamicBidFloorConfig(),
    val corridorsBidFloorConfig: CorridorsBidFloorConfig = CorridorsBidFloorConfig(),
    val allowZeroBidFloor: Boolean = true,
    val ecpmUserFloorConfig: EcpmUserFloorConfig = EcpmUserFloorConfig(),
    val preserveBidFloorOnConnectionError: Boolean = false,
    val defaultBaseEcpmConfig: DefaultBaseEcpmConfig = DefaultBaseEcpmConfig(),
    val adIdMultiplier: Double? = null,
) {
    // The multiplier is only applied when it is at least 1.0
    internal val servedAdIdMultiplier: Double?
        get() = adIdMultiplier?.takeIf { it >= 1.0 }
}
