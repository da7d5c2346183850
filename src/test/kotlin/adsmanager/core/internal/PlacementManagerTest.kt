/*
 * Checks the order in which PlacementManager refuses a placement. The trailing lambda returns now,
 * which the test advances by hand. The refusals run from no config yet, to a disabled placement,
 * the 60-second gap after a close, the daily limit of 2, and the paying-user rule.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.PlatformWrapperBuilder
import adsmanager.core.api.WildAdsMetadata
import adsmanager.core.configuration.InterstitialPlacementConfig
import adsmanager.core.configuration.NullableInterstitialPlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import android.app.Activity
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlacementManagerTest {
    private var now = 1_000_000L

    @Test
    fun placementRulesRefuseInTheirOrder() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val metadata = WildAdsMetadata()
        val manager = PlacementManager(activity, MemoryMonitor(activity), PlatformWrapperBuilder.build(activity)) { now }.apply {
            setMetadata(metadata)
        }
        // Before onConfigurationChanged there is no config, so any placement is refused as
        // ConfigNotReady.
        assertTrue(manager.canShowPlacement("level-end", AdType.INTERSTITIAL) is AdError.ConfigNotReady)

        manager.onConfigurationChanged(
            WildAdsConfig(
                globalInterstitialPlacementConfig = InterstitialPlacementConfig(maxImpressionsPerDayEnabled = true, maxImpressionsPerDay = 2),
                interstitialPlacementConfigs = mapOf(
                    "level-end" to NullableInterstitialPlacementConfig(enableTimerBetweenImpressions = true, minIntervalBetweenImpressions = 60),
                    "off" to NullableInterstitialPlacementConfig(enabled = false),
                ),
            ),
        )
        assertTrue(manager.canShowPlacement("off", AdType.INTERSTITIAL) is AdError.DisabledPlacement)
        assertNull(manager.canShowPlacement("level-end", AdType.INTERSTITIAL))

        manager.incrementImpressionCount("level-end")
        // Closing the ad starts the 60-second interval, counted from the current now.
        manager.adClosed("level-end", AdType.INTERSTITIAL)
        now += 59_000
        // 59 s after the close is still under minIntervalBetweenImpressions 60.
        assertTrue(manager.canShowPlacement("level-end", AdType.INTERSTITIAL) is AdError.BreaksIntervalRule)
        now += 1_000
        // At exactly 60 s the interval rule passes.
        assertNull(manager.canShowPlacement("level-end", AdType.INTERSTITIAL))

        manager.incrementImpressionCount("level-end")
        // The second impression reaches the global maxImpressionsPerDay of 2, which applies to
        // level-end because it sets no daily limit of its own.
        assertTrue(manager.canShowPlacement("level-end", AdType.INTERSTITIAL) is AdError.DailyLimitReached)

        // Paying users are refused by placements not enabled for them (interstitials by default).
        metadata.payingUser = true
        // other has no placement config of its own.
        assertTrue(manager.canShowPlacement("other", AdType.INTERSTITIAL) is AdError.BreaksPayingUserRule)
    }
}
