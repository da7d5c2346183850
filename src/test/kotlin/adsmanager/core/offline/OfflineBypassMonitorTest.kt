package adsmanager.core.offline

import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.configuration.OfflineBypassConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.MainThreadDelayedRunner
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class OfflineBypassMonitorTest {

    @Test
    fun goingOfflineReportsTheBypassAndShowsThePopupUntilBackOnline() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        val wifi = activity.getSystemService(WifiManager::class.java)!!
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val verdicts = mutableListOf<OfflineBypassStatus>()
        val monitor = OfflineBypassMonitor(
            readConnectors = AndroidConnectorReader(activity)::read,
            isPayingUser = { false },
            runner = MainThreadDelayedRunner,
            signals = BroadcastConnectivitySignals(activity),
            popup = AndroidBlockingPopup(activity.application, { activity }),
        )
        monitor.setListener { verdicts += it }
        monitor.onConfigurationChanged(WildAdsConfig(offlineBypassConfig = OfflineBypassConfig(enabled = true, graceSeconds = 1)))
        idle()
        assertTrue(verdicts.isEmpty())

        @Suppress("DEPRECATION")
        wifi.isWifiEnabled = false
        connectivity.setActiveNetworkInfo(null)
        Settings.Global.putInt(activity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        activity.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        idle()

        val bypass = verdicts.single()
        assertTrue(bypass.isBypassing)
        assertEquals("airplane_mode", bypass.trigger)
        assertTrue(bypass.airplaneMode)
        assertEquals(bypass.copy(trigger = "query"), monitor.currentStatus())
        val popup = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(popup.isShowing)

        @Suppress("DEPRECATION")
        wifi.isWifiEnabled = true
        activity.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION))
        idle()

        assertFalse(verdicts.last().isBypassing)
        assertEquals("wifi_state", verdicts.last().trigger)
        assertFalse(popup.isShowing)
    }

    @Test
    fun ruleCountsOnlyKnownOffConnectorsForNonExcludedPlayers() {
        val allOff = ConnectorSnapshot(airplaneMode = true, wifiEnabled = false, mobileDataEnabled = false, hasActiveNetwork = false)
        val on = OfflineBypassConfig(enabled = true)

        assertTrue(OfflineBypassRule.isBypassing(allOff, on, payingUser = false))
        assertFalse(OfflineBypassRule.isBypassing(allOff, OfflineBypassConfig(enabled = false), payingUser = false))
        assertFalse(OfflineBypassRule.isBypassing(allOff, on, payingUser = true))
        assertTrue(OfflineBypassRule.isBypassing(allOff, on.copy(includePayingUsers = true), payingUser = true))
        // An unknown connector never counts as off.
        assertFalse(OfflineBypassRule.isBypassing(allOff.copy(mobileDataEnabled = null), on, payingUser = false))
        // Wi-Fi on without a network: only internetOnly counts it.
        val wifiNoNetwork = allOff.copy(wifiEnabled = true)
        assertFalse(OfflineBypassRule.isBypassing(wifiNoNetwork, on, payingUser = false))
        assertTrue(OfflineBypassRule.isBypassing(wifiNoNetwork, on.copy(internetOnly = true), payingUser = false))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}
