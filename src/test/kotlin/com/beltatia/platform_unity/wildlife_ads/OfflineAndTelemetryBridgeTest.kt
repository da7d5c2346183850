/*
 * Drives the ads bridge end to end under Robolectric. Each test initializes through
 * WildlifeAdsUnityBridge against an in-process BackendServer that serves ad configurations and
 * collects OTLP data. It then reads the outcome from the offline-bypass listener, the status
 * string and the alert dialog, or from the metric and ad-quality payloads the collector recorded.
 * setUp clears the bridge's process-wide manager and flag by reflection and points the config
 * client at the server through a system property, which tearDown removes. The idle helper moves
 * both real time and the main looper's virtual time, so background results are in before
 * assertions run.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.mediation.LevelPlayBridgeHarness.ShowRecord
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import backend.AdsConfigPart
import backend.BackendServer
import backend.OtlpPart
import com.unity3d.player.UnityPlayer
import java.time.Duration
import java.util.UUID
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
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Offline bypass and telemetry as the game reaches them: initialize through the bridge against the
 * configuration API stand-in, then the listener, the status string and the popup, or the OTLP
 * collector stand-in (which also takes the ad-quality reports).
 */
@RunWith(RobolectricTestRunner::class)
class OfflineAndTelemetryBridgeTest {
    /**
     * The same instance is installed in the server, so tests can read its recorded metrics and
     * adQuality lists directly.
     */
    private val otlp = OtlpPart()
    /**
     * The server starts when the test instance is built, before setUp, so its URL already exists
     * when setUp derives the base URL.
     */
    private val server = BackendServer().install(AdsConfigPart(), otlp).start()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        // This must be set before initialize, or the configuration fetch would not go to this
        // server.
        System.setProperty(AdsConfigPart.PROPERTY, AdsConfigPart().baseUrl(server))
        UnityPlayer.currentActivity = activity
        // Clearing both fields makes each initialize build a fresh manager instead of reusing one
        // left in the process by an earlier test.
        listOf("wildlifeAdsManager" to null, "isInitialized" to false).forEach { (name, value) ->
            WildlifeAdsUnityBridge::class.java.getDeclaredField(name).apply { isAccessible = true }.set(WildlifeAdsUnityBridge, value)
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(AdsConfigPart.PROPERTY)
    }

    @Test
    fun goingOfflineReportsTheBypassAndShowsThePopupUntilBackOnline() {
        // Telephony is removed before initialize, so the device the bridge inspects has no
        // mobile-data feature.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        val verdicts = mutableListOf<String>()
        WildlifeAdsUnityBridge.setOfflineBypassListener(object : IAdCallbacks.OfflineBypassCallback {
            override fun onOfflineBypassChanged(
                isBypassing: Boolean, airplaneMode: Boolean, wifiEnabled: Boolean,
                mobileDataEnabled: Boolean, hasActiveNetwork: Boolean, trigger: String?,
            ) {
                // Each callback is stored as "bypass|trigger", so both the order of changes and
                // their cause compare as plain strings.
                verdicts += "$isBypassing|$trigger"
            }
        })
        initialize("pkxd-ads-offline")
        idle(Duration.ofSeconds(2))
        // While the device is still online, initializing produces no bypass callback at all.
        assertTrue(verdicts.isEmpty())

        // Going offline takes several signals together: Wi-Fi off, no active network, airplane
        // mode written to Settings, then the broadcast that makes receivers re-read it.
        @Suppress("DEPRECATION")
        val wifi = activity.getSystemService(WifiManager::class.java)!!.apply { isWifiEnabled = false }
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Settings.Global.putInt(activity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        activity.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        idle(Duration.ofSeconds(2))

        // The combined change yields exactly one verdict, attributed to the airplane-mode
        // broadcast.
        assertEquals(listOf("true|airplane_mode"), verdicts)
        // The fields follow the callback's order (bypassing, airplane mode, Wi-Fi, mobile data,
        // active network), and the trigger reads "query" rather than a broadcast name.
        assertEquals("true|true|false|false|false|query", WildlifeAdsUnityBridge.getOfflineBypassStatus())
        val popup = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(popup.isShowing)

        @Suppress("DEPRECATION")
        wifi.isWifiEnabled = true
        activity.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION))
        idle(Duration.ofSeconds(2))

        assertEquals("false|wifi_state", verdicts.last())
        assertFalse(popup.isShowing)
    }

    @Test
    fun initializationMetricsReachTheCollector() {
        initialize("pkxd-ads-telemetry")
        // Metrics are exported asynchronously, so the test polls, and first() takes the earliest
        // payload.
        waitUntil { otlp.metrics.isNotEmpty() }

        val metrics = otlp.metrics.first()
        // The payload doubles as the failure message, so a failing run prints what the collector
        // actually received.
        assertTrue(metrics, metrics.contains("\"wildlife.ads.sdk.init\"") && metrics.contains("\"success\""))
        assertTrue(metrics.contains("\"pkxd-ads-telemetry\""))
    }

    @Test
    fun aShownAdsQualityReportReachesTheServer() {
        initialize("pkxd-ads-telemetry")
        // Showing needs a filled interstitial, so the test first waits for the placement to report
        // fill.
        waitUntil { WildlifeAdsUnityBridge.checkInterstitialAdFill("level-end") }
        WildlifeAdsUnityBridge.showInterstitialAd("level-end", null, ShowRecord(), ShowRecord(), emptyArray(), emptyArray(), 0, 0L)
        waitUntil { otlp.adQuality.isNotEmpty() }

        // single() also asserts that one show produced exactly one report.
        val report = otlp.adQuality.single()
        assertTrue(report, report.contains("\"event\":\"ads:quality\"") && report.contains("\"project_id\":\"pkxd-ads-telemetry\""))
        assertTrue(report.contains("\"placement\":\"level-end\""))
    }

    /**
     * Checks every 100 ms of virtual time for up to ten seconds of wall time. It returns quietly
     * on timeout and leaves the next assertion to fail.
     */
    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) idle(Duration.ofMillis(100))
    }

    /**
     * Initializes with only the project, the environment and a random UUID player id, all optional
     * arguments null and mediation started at once. It waits up to ten seconds for the completion
     * Runnable and fails if it never ran.
     */
    private fun initialize(project: String) {
        var completed = false
        WildlifeAdsUnityBridge.initialize(
            project, "production", UUID.randomUUID().toString(),
            null, null, null, null, null, null, null, null, null, null, null, null,
            true, 5_000L, Runnable { completed = true },
        )
        val deadline = System.currentTimeMillis() + 10_000
        while (!completed && System.currentTimeMillis() < deadline) idle(Duration.ofMillis(50))
        assertTrue(completed)
    }

    private fun idle(duration: Duration) {
        // The short real sleep lets background threads post their results before the looper runs
        // the tasks queued or delayed within the given virtual duration.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(duration)
    }
}
