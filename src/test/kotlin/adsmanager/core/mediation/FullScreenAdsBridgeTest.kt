package adsmanager.core.mediation

import adsmanager.core.mediation.LevelPlayBridgeHarness.ShowRecord
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rewarded and interstitial ads from the LevelPlay stand-in, shown as the game shows them. */
@RunWith(RobolectricTestRunner::class)
class FullScreenAdsBridgeTest {
    private lateinit var game: LevelPlayBridgeHarness

    @Before fun start() { game = LevelPlayBridgeHarness() }

    @After fun stop() = game.stop()

    private fun show(rewarded: Boolean, placement: String, opportunityId: String? = null): Triple<ShowRecord, ShowRecord, ShowRecord> {
        val displayed = ShowRecord()
        val reward = ShowRecord()
        val closed = ShowRecord()
        if (rewarded) {
            WildlifeAdsUnityBridge.showRewardedAd(placement, opportunityId, reward, closed, displayed, emptyArray(), emptyArray(), 0, 0L)
        } else {
            WildlifeAdsUnityBridge.showInterstitialAd(placement, null, closed, displayed, emptyArray(), emptyArray(), 0, 0L)
        }
        game.waitUntil("show outcome") { displayed.events.isNotEmpty() && (displayed.errorMessage != null || closed.events.isNotEmpty()) }
        return Triple(displayed, reward, closed)
    }

    @Test
    fun rewardedAdIsCachedShownRewardedAndThenCappedForTheDay() {
        WildlifeAdsUnityBridge.startCachingVideoAds()
        game.waitUntil("rewarded fill") { WildlifeAdsUnityBridge.checkRewardedAdFill("shop") }
        assertTrue(WildlifeAdsUnityBridge.getRewardedAdUnitIds().contains("lp-rewarded"))
        assertTrue(WildlifeAdsUnityBridge.getPrioritizedRewardedAds().contains("lp-rewarded"))

        // The game opens the opportunity first; the show reports under its id.
        val opportunity = WildlifeAdsUnityBridge.createAdOpportunity(0, "shop", emptyArray(), emptyArray(), 0)
        val (displayed, reward, closed) = show(rewarded = true, placement = "shop", opportunityId = opportunity)
        assertEquals(opportunity, closed.opportunityId)
        assertEquals(listOf("displayed"), displayed.events)
        assertEquals(listOf("info"), reward.events)
        assertEquals(listOf("info"), closed.events)
        assertTrue(closed.displayedAds!!.contains("lp-rewarded"))
        // The stand-in's ad earns its floor: the static 10.0 eCPM fallback times the dynamic gain 1.5.
        assertEquals(0.015, closed.revenue, 1e-9)
        assertEquals(reward.revenue, closed.revenue, 0.0)

        // The placement allows one rewarded view a day: the next show is refused once refilled.
        game.waitUntil("rewarded refill") { WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("lp-rewarded") }
        val (again, _, _) = show(rewarded = true, placement = "shop")
        assertEquals(listOf("error:5"), again.events)
        assertEquals(0, WildlifeAdsUnityBridge.getRemainingViews("shop", 0))
    }

    @Test
    fun interstitialIsShownAndASecondShowInsideTheIntervalIsRefused() {
        game.waitUntil("interstitial fill") { WildlifeAdsUnityBridge.checkInterstitialAdFill("level-end") }
        val (displayed, _, closed) = show(rewarded = false, placement = "level-end")
        assertEquals(listOf("displayed"), displayed.events)
        assertEquals(listOf("info"), closed.events)

        game.waitUntil("interstitial refill") { WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("lp-interstitial") }
        val (again, _, _) = show(rewarded = false, placement = "level-end")
        assertEquals(listOf("error:6"), again.events)
    }

    @Test
    fun placementAllowingBackToBackChainsBothCachedAdsInOneShow() {
        game.waitUntil("both types cached") {
            WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("lp-interstitial") && WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("lp-rewarded")
        }
        // The chain (0.015 + 0.015) clears the 15% threshold over the single ad, so it wins.
        val (displayed, _, closed) = show(rewarded = false, placement = "bonus-break")
        assertEquals(listOf("displayed"), displayed.events)
        assertEquals("BACK_TO_BACK_ADS", closed.strategy)
        assertTrue(closed.displayedAds!!.contains("lp-interstitial") && closed.displayedAds!!.contains("lp-rewarded"))
        assertEquals(0.03, closed.revenue, 1e-9)
    }
}
