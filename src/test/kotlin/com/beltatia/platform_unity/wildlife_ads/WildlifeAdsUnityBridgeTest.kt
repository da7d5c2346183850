/*
 * Exercises the bridge's initialization paths as the game calls them: the bridge builds a manager,
 * the manager fetches its configuration from an in-process BackendServer, then mediation starts.
 * Each test reads the outcome from three places: the requests the server received, the
 * AnalyticsManager events logged since the call, and the manager pulled out of the bridge by
 * reflection. setUp resets the bridge's process-wide state and sets the configuration URL
 * property, and tearDown stops the server and clears that property. Tests that cover several
 * initializations call setUp again in between, which restarts the bridge but keeps the server and
 * its request log, so request counts accumulate.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.LevelPlayBridgeHarness.ShowRecord
import android.app.Activity
import android.os.Looper
import backend.AdsConfigPart
import backend.BackendServer
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.drabeza.playkids.pkcore.ads.AdsConfigPlugin
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayPrivacySettings
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Initialization as the game calls it: bridge → manager → configuration API stand-in → mediation. */
@RunWith(RobolectricTestRunner::class)
class WildlifeAdsUnityBridgeTest {
    private val server = BackendServer().install(AdsConfigPart()).start()
    /**
     * This counts completion callbacks over the whole test and setUp never resets it, which is why
     * the refused-initialization test ends expecting 3.
     */
    private var completions = 0

    @Before
    fun setUp() {
        System.setProperty(AdsConfigPart.PROPERTY, AdsConfigPart().baseUrl(server))
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The bridge is a process-wide object: start each test without a manager.
        listOf("wildlifeAdsManager" to null, "isInitialized" to false).forEach { (name, value) ->
            WildlifeAdsUnityBridge::class.java.getDeclaredField(name).apply { isAccessible = true }.set(WildlifeAdsUnityBridge, value)
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(AdsConfigPart.PROPERTY)
    }

    /**
     * Runs main-looper tasks with a 20 ms sleep between checks, for up to ten seconds. The final
     * idle drains tasks posted after the condition turned true. It does not fail on timeout.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Snapshots the event and completion counts first, so the wait and newEvents cover only this
     * call. It returns the bridge's private manager, which exists even when initialization is
     * refused; the cast would throw if it were null.
     */
    private fun initialize(project: String, playerId: String, startMediation: Boolean = true): WildlifeAdsManager {
        val eventsBefore = AnalyticsManager.getInstance().events.size
        val completionsBefore = completions
        WildlifeAdsUnityBridge.initialize(
            project, "production", playerId,
            null, null, null, null, null, null, null, null, null, null, null, null,
            startMediation, 5_000L, Runnable { completions++ },
        )
        waitFor { completions > completionsBefore }
        // Only events logged during this initialization are kept, and failureReason searches
        // these.
        newEvents = AnalyticsManager.getInstance().events.drop(eventsBefore)
        return WildlifeAdsUnityBridge::class.java.getDeclaredField("wildlifeAdsManager")
            .apply { isAccessible = true }.get(WildlifeAdsUnityBridge) as WildlifeAdsManager
    }

    private var newEvents = emptyList<AnalyticsManager.Event>()

    /**
     * Takes the latest failure event of the last initialization. last() throws
     * NoSuchElementException if no failure was logged.
     */
    private fun failureReason() = newEvents.last { it.name == "ads:initialization-fail" }.parameters["failure_reason"]

    @Test
    fun initializeFetchesTheConfigAndStartsTheHeadlessMediation() {
        val playerId = UUID.randomUUID().toString()
        val manager = initialize("pkxd-ads", playerId)

        assertEquals(1, completions)
        // single() asserts that exactly one configuration fetch happened.
        val request = server.receivedOn(Regex(".*v1/configurations")).single()
        assertEquals(listOf("pkxd-ads"), request.query["project"])
        assertEquals(listOf(playerId), request.query["player_id"])
        assertEquals(listOf("ads-sdk"), request.query["configuration_scopes"])
        assertTrue(manager.initialized)
        val names = newEvents.map { it.name }
        assertTrue(names.toString(), "ads:initialization-start" in names && "ads:initialization-success" in names)

        // A runtime config may not switch the running mediation: it is refused and reported.
        manager.updateConfig(WildAdsConfig(mediation = MediationId.LEVEL_PLAY))
        val refused = AnalyticsManager.getInstance().events.last { it.name == "ads:config-invalid" }
        assertEquals("mediation", refused.parameters["config_field"])
    }

    @Test
    fun configNamingTestMediationServesAndShowsTheSimulatedWildMediationsAd() {
        initialize("pkxd-ads-test-mediation", UUID.randomUUID().toString())
        // The test-mediation configuration loads asynchronously, so showing waits until the
        // placement reports fill.
        waitFor { WildlifeAdsUnityBridge.checkInterstitialAdFill("level-end") }
        val (displayed, closed) = ShowRecord() to ShowRecord()
        val eventsBefore = AnalyticsManager.getInstance().events.size
        // The third argument receives the close and the fourth the display, which is why closed is
        // passed before displayed.
        WildlifeAdsUnityBridge.showInterstitialAd("level-end", null, closed, displayed, emptyArray(), emptyArray(), 0, 0L)
        waitFor { closed.events.isNotEmpty() }

        assertEquals(listOf("displayed"), displayed.events)
        // One show is one impression: a single view-start.
        assertEquals(1, AnalyticsManager.getInstance().events.drop(eventsBefore).count { it.name == "ads:view-start" })
        // With no unit configured, the test mediation (wire id 3) serves its default interstitial, earning 0.01.
        val ad = closed.displayedAds!!.split("|")
        // Fields 0 and 6 of the pipe-separated displayed-ad description hold the mediation id and
        // the unit name.
        assertEquals(listOf("3", "test-interstitial"), listOf(ad[0], ad[6]))
        assertEquals(0.01, closed.revenue, 1e-9)
        // The close reaches the cache, which loads the next ad.
        val reloadedAfterClose = { AnalyticsManager.getInstance().events.drop(eventsBefore).any { "reload_after_close" in it.parameters.values } }
        waitFor(reloadedAfterClose)
        assertTrue(reloadedAfterClose())
    }

    @Test
    fun refusedInitializationsTakeTheirOwnPaths() {
        // A player id that is not a UUID stops before any config is fetched.
        assertFalse(initialize("pkxd-ads", "player-42").initialized)
        assertEquals("invalid_player_id", failureReason())
        // No request at all reached the server, so the id check runs before any network call.
        assertTrue(server.received.isEmpty())

        // Only the bridge is reset here. The server's request log still holds the earlier
        // requests, so the counts below include them.
        setUp()
        // An unknown project is answered 404 ProjectDoesNotExist and not retried.
        assertFalse(initialize("no-such-project", UUID.randomUUID().toString()).initialized)
        assertEquals("config_fetch_attempt_failed", failureReason())
        assertEquals(1, server.received.size)

        setUp()
        // A served config with enabled=false refuses the session.
        val disabled = initialize("pkxd-ads-off", UUID.randomUUID().toString())
        assertFalse(disabled.initialized)
        assertEquals("disabled_by_config", failureReason())
        // A manager refused by configuration reports no fill for any placement asked.
        assertFalse(disabled.checkInterstitialAdFill("level-end"))
        // All three attempts still ran their completion callbacks, refusals included.
        assertEquals(3, completions)
    }

    @Test
    fun deferredMediationStartsOnInitializeMediationAndANewPlayerRefetchesTheConfig() {
        val manager = initialize("pkxd-ads", UUID.randomUUID().toString(), startMediation = false)
        // With mediation deferred, completion still fires after the fetch, but the manager stays
        // uninitialized.
        assertFalse(manager.initialized)

        WildlifeAdsUnityBridge.initializeMediation(Runnable { completions++ })
        // The second completion comes from initializeMediation's own callback.
        waitFor { completions == 2 }
        assertTrue(manager.initialized)

        val newPlayer = UUID.randomUUID().toString()
        WildlifeAdsUnityBridge.updatePlayerId(newPlayer)
        // A player id change causes a second configuration fetch, which carries the new id.
        waitFor { server.received.size == 2 }
        assertEquals(listOf(newPlayer), server.received.last().query["player_id"])
    }

    @Test
    fun metadataAndParamsSetBeforeInitializeReachTheConfigRequestEventsAndSegment() {
        // The assertions below show where the pipe-separated values go: tier gold reaches the
        // query as ads_metadata_tier, and country BR reaches the LevelPlay segment's custom map.
        WildlifeAdsUnityBridge.setMetadata(true, 1299, "tutorial", "2024-01-02T03:04:05Z", "whales", "s|tier|gold", "country|BR")
        WildlifeAdsUnityBridge.setConfigParams(arrayOf("ab_group"), arrayOf("b"), 1)
        WildlifeAdsUnityBridge.setCustomEventParams(arrayOf("campaign", "secret"), arrayOf("summer", "x"), 2)
        // Excluding "secret" removes it from emitted events even though it was set as a custom
        // parameter, while "campaign" still passes.
        WildlifeAdsUnityBridge.setExcludedEventParams(arrayOf("secret"))
        initialize("pkxd-ads-levelplay", UUID.randomUUID().toString())

        // Config parameters and metadata are both sent as query parameters of the single fetch.
        val query = server.received.single().query
        assertEquals(listOf("b"), query["ab_group"])
        assertEquals(listOf("true"), query["paying_user"])
        assertEquals(listOf("gold"), query["ads_metadata_tier"])
        assertEquals(listOf("whales"), query["ads_metadata_segment_name"])
        val event = newEvents.last()
        assertEquals("summer", event.parameters["campaign"])
        assertFalse("secret" in event.parameters)
        assertEquals("whales", LevelPlay.segment?.segmentName)
        assertEquals("BR", LevelPlay.segment?.custom?.get("country"))
    }

    @Test
    fun consentFlagsFromTheGameReachTheMediation() {
        AdsConfigPlugin.setHasUserConsent(false)
        AdsConfigPlugin.setMixedAudience(true)
        initialize("pkxd-ads-levelplay", UUID.randomUUID().toString())
        assertEquals(false, LevelPlay.consent)
        // Mixed audience reaches LevelPlay as the COPPA privacy flag.
        assertEquals(true, LevelPlayPrivacySettings.coppa)

        // A consent change after initialization is applied to LevelPlay at once, with no second
        // initialize.
        AdsConfigPlugin.setHasUserConsent(true)
        assertEquals(true, LevelPlay.consent)
    }
}
