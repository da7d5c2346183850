/*
 * Drives rewarded and interstitial shows through WildlifeAdsUnityBridge, then checks what the
 * game's callbacks received. Each test builds a fresh LevelPlayBridgeHarness in start, which
 * resets the bridge and serves the LevelPlay config, and stop shuts that config server down. The
 * show helper hands three ShowRecord objects to the bridge and pumps the main looper until the
 * show has finished, so assertions always read complete records. Caps and intervals are checked by
 * showing twice and waiting for the ad unit to reload in between, so a refusal can only come from
 * the placement's rules and not from an empty cache.
 */
package adsmanager.core.mediation

import adsmanager.core.mediation.LevelPlayBridgeHarness.ShowRecord
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rewarded and interstitial ads from the LevelPlay stand-in, shown as the game shows them. */
@RunWith(RobolectricTestRunner::class)
class FullScreenAdsBridgeTest {
    /**
     * Recreated before every test by start; the harness constructor clears the bridge's manager
     * and initializes it again, so no test begins with another test's bridge state.
     */
    private lateinit var game: LevelPlayBridgeHarness

    @Before fun start() { game = LevelPlayBridgeHarness() }

    @After fun stop() = game.stop()

    /**
     * Returns the displayed, reward and closed records in that order, and callers destructure them
     * by position. For an interstitial the reward record is never handed to the bridge, so it
     * stays empty.
     */
    private fun show(rewarded: Boolean, placement: String, opportunityId: String? = null): Triple<ShowRecord, ShowRecord, ShowRecord> {
        val displayed = ShowRecord()
        val reward = ShowRecord()
        val closed = ShowRecord()
        if (rewarded) {
            WildlifeAdsUnityBridge.showRewardedAd(placement, opportunityId, reward, closed, displayed, emptyArray(), emptyArray(), 0, 0L)
        } else {
            // Interstitial shows pass null for the opportunity id and take no reward callback.
            WildlifeAdsUnityBridge.showInterstitialAd(placement, null, closed, displayed, emptyArray(), emptyArray(), 0, 0L)
        }
        // A display success alone does not end the wait, because the close report comes later. The
        // wait ends on a display error that set errorMessage, or once closed has an event.
        game.waitUntil("show outcome") { displayed.events.isNotEmpty() && (displayed.errorMessage != null || closed.events.isNotEmpty()) }
        return Triple(displayed, reward, closed)
    }

    @Test
    fun rewardedAdIsCachedShownRewardedAndThenCappedForTheDay() {
        // Rewarded caching is started explicitly here; the interstitial tests wait for fill
        // without this call.
        WildlifeAdsUnityBridge.startCachingVideoAds()
        game.waitUntil("rewarded fill") { WildlifeAdsUnityBridge.checkRewardedAdFill("shop") }
        assertTrue(WildlifeAdsUnityBridge.getRewardedAdUnitIds().contains("lp-rewarded"))
        assertTrue(WildlifeAdsUnityBridge.getPrioritizedRewardedAds().contains("lp-rewarded"))

        // The game opens the opportunity first; the show reports under its id.
        val opportunity = WildlifeAdsUnityBridge.createAdOpportunity(0, "shop", emptyArray(), emptyArray(), 0)
        // The id returned by createAdOpportunity is passed into the show, so the close report can
        // be matched to it below.
        val (displayed, reward, closed) = show(rewarded = true, placement = "shop", opportunityId = opportunity)
        // onCallback copied the opportunity id from the close report into closed.opportunityId.
        assertEquals(opportunity, closed.opportunityId)
        assertEquals(listOf("displayed"), displayed.events)
        assertEquals(listOf("info"), reward.events)
        assertEquals(listOf("info"), closed.events)
        assertTrue(closed.displayedAds!!.contains("lp-rewarded"))
        // The stand-in's ad earns its floor: the static 10.0 eCPM fallback times the dynamic gain 1.5.
        assertEquals(0.015, closed.revenue, 1e-9)
        // The reward and close callbacks report the same revenue, so the two records agree
        // exactly.
        assertEquals(reward.revenue, closed.revenue, 0.0)

        // The placement allows one rewarded view a day: the next show is refused once refilled.
        game.waitUntil("rewarded refill") { WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("lp-rewarded") }
        // No opportunity id this time. The refusal reaches the displayed record as error:5, closed
        // stays empty, and the wait ends because onError set errorMessage.
        val (again, _, _) = show(rewarded = true, placement = "shop")
        assertEquals(listOf("error:5"), again.events)
        // The cap query for "shop" reads 1 remaining before any show (see
        // capsAndQueriesAnswerFromTheServedConfigAndTheCache), so the single rewarded view leaves
        // 0.
        assertEquals(0, WildlifeAdsUnityBridge.getRemainingViews("shop", 0))
    }

    @Test
    fun interstitialIsShownAndASecondShowInsideTheIntervalIsRefused() {
        // Interstitials fill without startCachingVideoAds.
        game.waitUntil("interstitial fill") { WildlifeAdsUnityBridge.checkInterstitialAdFill("level-end") }
        val (displayed, _, closed) = show(rewarded = false, placement = "level-end")
        assertEquals(listOf("displayed"), displayed.events)
        assertEquals(listOf("info"), closed.events)

        game.waitUntil("interstitial refill") { WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("lp-interstitial") }
        val (again, _, _) = show(rewarded = false, placement = "level-end")
        // The interval refusal comes back as error:6, a different code from the daily cap's
        // error:5.
        assertEquals(listOf("error:6"), again.events)
    }

    @Test
    fun placementAllowingBackToBackChainsBothCachedAdsInOneShow() {
        // Both units must be cached before the show, since the chain displays one of each.
        game.waitUntil("both types cached") {
            WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("lp-interstitial") && WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("lp-rewarded")
        }
        // The chain (0.015 + 0.015) clears the 15% threshold over the single ad, so it wins.
        val (displayed, _, closed) = show(rewarded = false, placement = "bonus-break")
        assertEquals(listOf("displayed"), displayed.events)
        // The close report names the winning strategy, so the chain's selection is visible to the
        // game.
        assertEquals("BACK_TO_BACK_ADS", closed.strategy)
        assertTrue(closed.displayedAds!!.contains("lp-interstitial") && closed.displayedAds!!.contains("lp-rewarded"))
        // 0.03 is the sum of two 0.015 impressions, one for each chained ad.
        assertEquals(0.03, closed.revenue, 1e-9)
    }

    @Test
    fun opportunitiesAndTheRewardedButtonReportTheirEventsAndTheButtonFollowsTheDailyCap() {
        // Events are kept in send order, so the destructuring below takes the creation event first
        // and the failure second.
        fun sent(id: String) = AnalyticsManager.getInstance().events.filter { it.parameters["opportunity_id"] == id }
        val opportunity = WildlifeAdsUnityBridge.createAdOpportunity(0, "shop", arrayOf("offer"), arrayOf("gems"), 1)
        WildlifeAdsUnityBridge.logOpportunityFailed(opportunity, 0, "shop", "player left")
        val (created, failed) = sent(opportunity)
        // The parallel key and value arrays turn into the parameter offer=gems. placement_ad_type
        // reads "rewarded" for the ad type 0 given as the first argument.
        assertEquals(listOf("ads:view-opportunity", "rewarded", "shop", "gems"), listOf(created.name) + listOf("placement_ad_type", "placement", "offer").map { created.parameters[it] })
        // The failure carries the game's reason but not the opportunity's custom params.
        assertEquals(listOf("ads:view-opportunity-fail", "opportunity_failed", "player left", null), listOf(failed.name) + listOf("error_code", "error_description", "offer").map { failed.parameters[it] })

        // Each button report opens its own opportunity, then starts it or fails it by the placement rules.
        fun button(): List<String> {
            WildlifeAdsUnityBridge.reportRewardedButtonAnalytics("shop")
            // Takes the newest button opportunity, because every call to
            // reportRewardedButtonAnalytics opens a fresh one.
            val id = AnalyticsManager.getInstance().events.last { it.name == "ads:rewarded-button-view-opportunity" }.parameters["opportunity_id"]!!
            // Each event becomes its name without the prefix, plus ":code" when error_code is
            // present. For example, ads:rewarded-button-view-fail with error_code
            // daily_limit_reached becomes "fail:daily_limit_reached".
            return sent(id).map { it.name.removePrefix("ads:rewarded-button-view-") + (it.parameters["error_code"]?.let { code -> ":$code" } ?: "") }
        }
        assertTrue(WildlifeAdsUnityBridge.evaluateShowRewardedButtonOpportunity("shop"))
        assertEquals(listOf("opportunity", "start"), button())
        // Once the day's single rewarded view is used, the button is refused.
        WildlifeAdsUnityBridge.startCachingVideoAds()
        game.waitUntil("rewarded fill") { WildlifeAdsUnityBridge.checkRewardedAdFill("shop") }
        // The show's records are ignored; what matters here is that the day's single rewarded view
        // gets spent.
        show(rewarded = true, placement = "shop")
        assertFalse(WildlifeAdsUnityBridge.evaluateShowRewardedButtonOpportunity("shop"))
        assertEquals(listOf("opportunity", "fail:daily_limit_reached"), button())
    }

    @Test
    fun capsAndQueriesAnswerFromTheServedConfigAndTheCache() {
        // "shop" takes the global rewarded cap (1 a day); "level-end" the global interstitial one: no cap, default 10.
        assertEquals(listOf(true, 1, 1), listOf(WildlifeAdsUnityBridge.isMaxImpressionsPerDayEnabled("shop", 0), WildlifeAdsUnityBridge.getMaxViews("shop", 0), WildlifeAdsUnityBridge.getRemainingViews("shop", 0)))
        // Remaining equals max here because no interstitial has been shown yet in this test.
        assertEquals(listOf(false, 10, 10), listOf(WildlifeAdsUnityBridge.isMaxImpressionsPerDayEnabled("level-end", 1), WildlifeAdsUnityBridge.getMaxViews("level-end", 1), WildlifeAdsUnityBridge.getRemainingViews("level-end", 1)))
        // Seconds from now to the next local midnight; the 2-second tolerance covers the gap
        // between this clock read and the bridge's own.
        val toMidnight = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).seconds
        assertEquals(toMidnight.toDouble(), WildlifeAdsUnityBridge.getSecondsToResetImpressionCount("shop").toDouble(), 2.0)
        // The id string is compared as a whole, so any extra configured unit would fail this
        // assertion.
        assertEquals("lp-interstitial", WildlifeAdsUnityBridge.getInterstitialAdUnitIds())

        game.waitUntil("interstitial fill") { WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("lp-interstitial") }
        // mediation (0 = LevelPlay) | floor | network | network id | revenue | precision | ad unit | ad type (1 = interstitial) | …
        val record = WildlifeAdsUnityBridge.getPrioritizedInterstitialAds().split("|")
        // The cached interstitial reports the same 0.015 revenue that the rewarded show in the
        // first test reports.
        assertEquals(listOf("0", "0.015", "lp-interstitial", "1"), listOf(record[0], record[4], record[6], record[7]))
        // The cached 0.015 is under the config's default high-value floor (0.05) but over an explicit 0.01.
        assertFalse(WildlifeAdsUnityBridge.hasHighValueAdCached())
        assertTrue(WildlifeAdsUnityBridge.hasHighValueAdCached(0.01))
        assertEquals("DEBUG", WildlifeAdsUnityBridge.getLogLevel())
        assertEquals("phone", WildlifeAdsUnityBridge.getDeviceFormFactor())
    }
}
