/*
 * Tests BidFloorCalculator with a last cached interstitial eCPM of 2.5 as the base. They cover the
 * dynamic algorithm, which decays per retry and gives zero at maxRetries, and corridors with an
 * optimized start index.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdType
import adsmanager.core.configuration.BaseEcpmCalculation
import adsmanager.core.configuration.BidFloorAlgorithm
import adsmanager.core.configuration.BidFloorConfig
import adsmanager.core.configuration.CorridorsBidFloorConfig
import adsmanager.core.configuration.DynamicBidFloorConfig
import adsmanager.core.configuration.WildAdsConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BidFloorCalculatorTest {

    /**
     * Each calculator gets the config first and then a cached eCPM of 2.5, which LAST_CACHED_AD
     * uses as the base.
     */
    private fun calculator(floor: BidFloorConfig) = BidFloorCalculator().apply {
        onConfigurationChanged(WildAdsConfig(bidFloorConfig = floor))
        recordLatestECPMCached(AdType.INTERSTITIAL, 2.5)
    }

    @Test
    fun dynamicFloorDecaysPerRetryAndStopsAtMaxRetries() {
        val calc = calculator(
            BidFloorConfig(
                enabled = true,
                baseEcpmCalculation = BaseEcpmCalculation.LAST_CACHED_AD,
                dynamicBidFloorConfig = DynamicBidFloorConfig(gain = 1.5, decay = 0.8, maxRetries = 3),
            ),
        )
        val (base, floor) = calc.calculateBidFloor(AdType.INTERSTITIAL, retryCount = 2, hasAdId = null)!!
        assertEquals(2.5, base, 1e-9)
        // Retry 2 gives 2.5 × gain 1.5 × decay 0.8², that is 2.5 × 1.5 × 0.64 = 2.4.
        assertEquals(2.5 * 1.5 * 0.64, floor, 1e-9)
        // At retryCount 3, which equals maxRetries, the floor drops to 0.0.
        assertEquals(0.0, calc.calculateBidFloor(AdType.INTERSTITIAL, retryCount = 3, hasAdId = null)!!.second, 1e-9)
        // A calculator that was never given a config returns null instead of a pair.
        assertNull(BidFloorCalculator().calculateBidFloor(AdType.INTERSTITIAL, 0, null))
    }

    @Test
    fun corridorsStartBelowTheBaseWhenOptimized() {
        val calc = calculator(
            BidFloorConfig(
                enabled = true,
                baseEcpmCalculation = BaseEcpmCalculation.LAST_CACHED_AD,
                algorithm = BidFloorAlgorithm.CORRIDORS,
                corridorsBidFloorConfig = CorridorsBidFloorConfig("default", mapOf("default" to listOf(5.0, 3.0, 2.0, 1.0)), optimizeStartIndex = true),
            ),
        )
        // The first floor below 2.5 is 2.0 (index 2), so retry 1 takes the next one.
        assertEquals(1.0, calc.calculateBidFloor(AdType.INTERSTITIAL, retryCount = 1, hasAdId = null)!!.second, 1e-9)
        // Retry 2 steps to index 4, past the last of the four corridor values, so the floor is
        // 0.0.
        assertEquals(0.0, calc.calculateBidFloor(AdType.INTERSTITIAL, retryCount = 2, hasAdId = null)!!.second, 1e-9)
    }
}
