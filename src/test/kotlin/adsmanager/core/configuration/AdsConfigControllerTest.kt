/*
 * Runs AdsConfigController against a local BackendServer serving AdsConfigPart, and sets
 * server.down to simulate an outage. Each controller() call builds a fresh ConfigurationManager
 * and controller on the same activity, so a config one of them saves to disk is visible to the
 * next. resolve calls resolveInitialConfig with 5_000 and appends each error passed to its
 * callback to attempts.
 */
package adsmanager.core.configuration

import adsmanager.core.analytics.AnalyticsReporter
import adsmanager.core.api.PlatformWrapperBuilder
import adsmanager.core.internal.MemoryMonitor
import android.app.Activity
import backend.AdsConfigPart
import backend.BackendServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** Which config initialization runs on: override, served, the last served one on disk, or the game's default. */
@RunWith(RobolectricTestRunner::class)
class AdsConfigControllerTest {
    /**
     * JUnit builds a new test instance per test, so each test starts its own server and tearDown
     * stops it afterward.
     */
    private val server = BackendServer().install(AdsConfigPart()).start()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val player = UUID.randomUUID().toString()
    private val attempts = mutableListOf<Throwable>()

    @After
    fun tearDown() = server.stop()

    private fun controller(): AdsConfigController {
        val wrapper = PlatformWrapperBuilder.build(activity)
        val manager = ConfigurationManager(activity, wrapper, memoryMonitor = null)
            .apply { baseURL = AdsConfigPart().baseUrl(server) }
        return AdsConfigController(manager, AnalyticsReporter(wrapper, MemoryMonitor(activity)), CoroutineScope(Dispatchers.IO)) { true }
            .apply { initialize("pkxd-ads", "production", player) }
    }

    private fun AdsConfigController.resolve(default: WildAdsConfig? = null, override: WildAdsConfig? = null) =
        runBlocking { resolveInitialConfig(player, override, default, 5_000) { error, _ -> attempts += error } }

    @Test
    fun overrideWinsAndServedConfigIsKeptOnDiskForLaterFailures() {
        val override = WildAdsConfig(mediation = MediationId.TEST_MEDIATION)
        assertEquals(AdsConfigController.InitResolution.Resolved(override), controller().resolve(override = override))
        // An override resolves without any request reaching the server.
        assertTrue(server.received.isEmpty())

        // A fresh controller with no override fetches from the server, which serves HEADLESS
        // mediation.
        val served = controller().resolve() as AdsConfigController.InitResolution.Resolved
        assertEquals(MediationId.HEADLESS, served.config.mediation)

        // The API is down: the last served config comes from disk, before the game's default.
        server.down = true
        val fromDisk = controller()
        // Equality with served, rather than the default's TEST_MEDIATION, shows which source won.
        assertEquals(served, fromDisk.resolve(default = WildAdsConfig(mediation = MediationId.TEST_MEDIATION)))
        assertEquals(ConfigSource.CACHE, fromDisk.currentSource.value)
        // Running on the disk copy marks the controller degraded.
        assertTrue(fromDisk.isDegraded)
    }

    @Test
    fun defaultConfigRunsUntilARecoveryFetchSucceeds() {
        server.down = true
        // maxRetries 2 with a 10 ms delay keeps the failing fetch short, and the test then expects
        // exactly two recorded errors.
        val default = WildAdsConfig(mediation = MediationId.TEST_MEDIATION, initConfig = InitConfig(maxRetries = 2, retryDelayMs = 10))
        val controller = controller()
        // assertSame checks that the default instance itself is returned, not a copy.
        assertSame(default, (controller.resolve(default = default) as AdsConfigController.InitResolution.Resolved).config)
        assertEquals(2, attempts.size)
        assertEquals(ConfigSource.DEFAULT, controller.currentSource.value)

        var recovered: WildAdsConfig? = null
        controller.setOnConfigRecovered { recovered = it }
        server.down = false
        controller.maybeRecover()
        // The callback may fire after maybeRecover returns, so the loop polls every 20 ms for up
        // to 5 seconds.
        val deadline = System.currentTimeMillis() + 5_000
        while (recovered == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(MediationId.HEADLESS, recovered?.mediation)
        // A successful recovery clears the degraded state.
        assertFalse(controller.isDegraded)
    }
}
