/*
 * Turns platform events into labelled wake-up calls. A broadcast receiver listens for
 * airplane-mode, Wi-Fi state and connectivity actions, and a content observer watches global
 * settings. The two registrations are independent: if one throws, the error is logged and the
 * other is still attempted. A held registration makes a later start return early. stop unregisters
 * whatever was registered and clears both fields, so start can register again.
 */
package adsmanager.core.offline

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/**
 * Matched as a prefix of the changed setting's last path segment, so any key that begins with this
 * text also triggers a signal.
 */
private const val MOBILE_DATA_SETTING = "mobile_data"

/**
 * Production connectivity signal source backed by system broadcasts and the mobile data setting.
 */
internal class BroadcastConnectivitySignals(context: Context) : ConnectivitySignals {
    private val appContext = context.applicationContext
    private var receiver: BroadcastReceiver? = null
    private var settingsObserver: ContentObserver? = null

    override fun start(onSignal: (source: String) -> Unit) {
        // A second start returns at once while either listener is held, and its onSignal is never
        // used. If both earlier registrations failed, start retries them.
        if (receiver != null || settingsObserver != null) return

        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Every action gets a label, including a null intent; anything other than Wi-Fi
                // state or airplane mode, such as the connectivity broadcast, becomes network.
                onSignal(
                    when (intent?.action) {
                        WifiManager.WIFI_STATE_CHANGED_ACTION -> "wifi_state"
                        Intent.ACTION_AIRPLANE_MODE_CHANGED -> "airplane_mode"
                        else -> "network"
                    }
                )
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            @Suppress("DEPRECATION")
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        try {
            appContext.registerReceiver(broadcastReceiver, filter)
            // Assigned only after registration succeeds, so stop never unregisters a receiver that
            // was not registered.
            receiver = broadcastReceiver
        } catch (throwable: Throwable) {
            WildLogger.log(
                "[Show] offline_bypass could not listen to connectivity broadcasts",
                LogLevel.WARNING,
                throwable
            )
        }

        // Mobile data has no public broadcast; the global setting is the narrow source available.
        val handler = Handler(Looper.getMainLooper())
        // The main-looper handler makes onChange, and therefore onSignal, run on the main thread.
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                val key = uri?.lastPathSegment ?: return
                if (key.startsWith(MOBILE_DATA_SETTING)) {
                    onSignal("network")
                }
            }
        }
        try {
            // notifyForDescendants is true, so a change to any global setting arrives here;
            // onChange then filters by key.
            appContext.contentResolver.registerContentObserver(
                Settings.Global.CONTENT_URI,
                true,
                observer
            )
            settingsObserver = observer
        } catch (throwable: Throwable) {
            WildLogger.log(
                "[Show] offline_bypass could not observe the mobile data setting",
                LogLevel.WARNING,
                throwable
            )
        }
    }

    override fun stop() {
        // runCatching swallows unregister errors, so the field is still cleared and the observer
        // is still removed.
        receiver?.let { runCatching { appContext.unregisterReceiver(it) } }
        receiver = null
        settingsObserver?.let { runCatching { appContext.contentResolver.unregisterContentObserver(it) } }
        settingsObserver = null
    }
}
