/*
 * Builds a ConnectorSnapshot from four separate system reads. Each read is wrapped in readOrNull,
 * so an exception sets only that field to null and the other fields are still read. Mobile data
 * gets its own path: a device without telephony reports false, an API level below O reports null,
 * and only then is TelephonyManager queried. Each failing connector name is reported once per
 * instance through warn and onReadFailed. The set that tracks reported names is shared across
 * calls and safe for concurrent use.
 */
package adsmanager.core.offline

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads real Android connection indicators without turning them into connectivity guesses.
 *
 * A connector returns null when Android does not expose it or the opaque OEM source denies access.
 */
internal class AndroidConnectorReader(
    context: Context,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
    private val warn: (String) -> Unit = { WildLogger.log(it, LogLevel.WARNING) },
    private val onReadFailed: (connector: String, reason: String) -> Unit = { _, _ -> }
) {
    private val appContext = context.applicationContext
    // add returns true only the first time a name is inserted, so concurrent or repeated failures
    // of one connector produce a single report.
    private val warned = ConcurrentHashMap.newKeySet<String>()

    fun read(): ConnectorSnapshot {
        return ConnectorSnapshot(
            airplaneMode = readOrNull("airplane_mode") {
                // If the setting is missing, the default 0 applies and the field is false, not
                // null; any stored value other than 1 also counts as off.
                Settings.Global.getInt(appContext.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
            },
            wifiEnabled = readOrNull("wifi") {
                (appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.isWifiEnabled
            },
            mobileDataEnabled = readMobileData(),
            hasActiveNetwork = readOrNull("network") {
                (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetwork != null
            }
        )
    }

    private fun readMobileData(): Boolean? {
        val hasTelephony = readOrNull("telephony") {
            appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        }
        // Only a definite false short-circuits, e.g. a device without the telephony feature. If
        // the feature read failed and gave null, the code goes on to the SDK check.
        if (hasTelephony == false) {
            return false
        }

        // TelephonyManager.isDataEnabled exists only from API 26, so older devices report mobile
        // data as unknown.
        if (sdkInt < Build.VERSION_CODES.O) {
            return null
        }

        return readOrNull("mobile_data") {
            (appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.isDataEnabled
        }
    }

    // A null returned by the lambda, e.g. from a failed as? cast on a missing service, passes
    // through without a warning. Only thrown exceptions are reported.
    private fun <T : Any> readOrNull(connector: String, read: () -> T?): T? = try {
        read()
    } catch (throwable: Throwable) {
        if (warned.add(connector)) {
            warn("[Show] offline_bypass connector unreadable connector=$connector error=${throwable.javaClass.simpleName}")
            onReadFailed(connector, throwable.javaClass.simpleName)
        }
        null
    }
}
