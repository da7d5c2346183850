package com.drabeza.faster.sdk.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.drabeza.faster.sdk.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * A meta-data value of the application's manifest entry, as text; null when absent.
 */
fun Context.metadata(key: String): String? = runCatching {
    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData?.get(key)?.toString()
}.getOrNull()

@SuppressLint("HardwareIds")
fun Context.androidId(): String? = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

/**
 * The advertising id from Google Play services; null when the service is unavailable or the
 * user limited ad tracking. Blocking.
 */
fun Context.advertisingId(): String? = try {
    AdvertisingIdClient.getAdvertisingIdInfo(this).takeUnless { it.isLimitAdTrackingEnabled }?.id
} catch (exception: Exception) {
    Log.warn("Advertising id unavailable", exception)
    null
}

/**
 * The network operator's MCC+MNC code, null when unknown.
 */
fun Context.getCarrier(): String? =
    (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperator?.takeIf { it.isNotEmpty() }

fun Context.packageInfo(): PackageInfo = packageManager.getPackageInfo(packageName, 0)

fun Context.getVersionCode(): String? = runCatching { PackageInfoCompat.getLongVersionCode(packageInfo()).toString() }.getOrNull()

fun Context.checkPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
