/*
 * Tracks banner impression eCPMs both in memory and through a LastSessionEcpmStore, and turns them
 * into a bid floor indexed by retry. The store is read once at construction for the previous run's
 * value and written on every qualifying impression. calculate reads the shared volatile state, so
 * impressions and the fill signal should be recorded before later floors are requested.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdType
import adsmanager.core.configuration.BannerBidFloorConfig
import adsmanager.core.mediation.WildAdInfo
import kotlin.math.pow

/**
 * Derives the per-retry bid floor for a live banner. The floor is
 * `base * gain * decay^retry`.
 *
 * The base observation prefers the previous run's shown eCPM (scaled by
 * `previousSessionMultiplier`) while this floored unit has not yet filled in this
 * process, and otherwise uses the eCPM of the most recent impression shown.
 */
internal class BannerBidFloorCalculator(
    private val store: LastSessionEcpmStore = InMemoryLastSessionEcpmStore(),
) {
    /** The previous session's shown eCPM, read once. 0 when none was stored. */
    val previousSessionEcpm: Double =
        store.loadShown(AdType.BANNER)?.takeIf { it > 0.0 } ?: 0.0

    /** Current-session eCPM of the most recently shown impression. 0 until one fires. */
    @Volatile
    var sessionEcpm = 0.0
        private set

    @Volatile
    private var flooredUnitFilled = false

    /**
     * Records an impression-level eCPM for the live session and the persistent store.
     */
    fun recordImpression(adInfo: WildAdInfo) {
        val ecpm = adInfo.ecpm
        // Skip impressions without a network name or a positive eCPM.
        if (adInfo.adNetworkName.isBlank() || ecpm <= 0.0) return
        sessionEcpm = ecpm
        // Saving every qualifying impression makes the next instance's previousSessionEcpm equal
        // to the last qualifying impression of this one.
        store.saveShown(AdType.BANNER, ecpm)
    }

    /**
     * Called once this live-banner unit actually fills. Switches the floor base from the
     * previous-session eCPM to the last-impression eCPM.
     */
    fun onFlooredUnitFilled() {
        // This flag only moves one way, since nothing resets it. After the first fill, this
        // instance never uses the previous-session base again.
        flooredUnitFilled = true
    }

    /**
     * The floor for [retryCount], or null when the retries are exhausted or the floor
     * is not a finite positive value.
     */
    fun calculate(config: BannerBidFloorConfig, retryCount: Int): BannerBidFloor? {
        if (retryCount >= config.maxRetries) return null

        val previousSessionAligned = previousSessionEcpm * config.previousSessionMultiplier
        // Example: previousSessionEcpm 2.0, multiplier 0.5, gain 1.2, decay 0.8 and retryCount 2
        // before any fill give a base of 1.0 and a floor of 1.2 * 1.0 * 0.64 = 0.768.
        val (base, basis) = when {
            !flooredUnitFilled && previousSessionAligned > 0.0 ->
                previousSessionAligned to BannerFloorBase.PREVIOUS_SESSION
            else -> sessionEcpm to BannerFloorBase.LAST_IMPRESSION
        }

        val bidFloor = config.gain * base * config.decay.pow(retryCount)
        // With no stored previous value and no impression yet, the base is 0, so the floor is 0
        // and null is returned. A zero or negative gain, or a non-finite result, also ends here.
        if (!bidFloor.isFinite() || bidFloor <= 0.0) return null
        return BannerBidFloor(bidFloor = bidFloor, baseEcpm = base, base = basis)
    }
}
