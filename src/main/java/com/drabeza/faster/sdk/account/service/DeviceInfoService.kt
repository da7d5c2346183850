/*
 * Describes this device for session requests. AuthSessionService and UserSessionService call
 * getDeviceInfo on each request, and each call builds a new DeviceInfo.
 */
package com.drabeza.faster.sdk.account.service

import android.content.Context
import android.os.Build
import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.account.model.DeviceInfo
import com.drabeza.faster.sdk.extensions.advertisingId
import com.drabeza.faster.sdk.extensions.androidId
import com.drabeza.faster.sdk.extensions.getCarrier
import com.drabeza.faster.sdk.extensions.packageInfo
import com.drabeza.faster.sdk.extensions.systemLanguage
import com.drabeza.faster.sdk.extensions.systemTimezone
import java.util.Locale

/**
 * Describes this device to the account server when sessions are created.
 */
class DeviceInfoService internal constructor(private val context: Context) {

    /**
     * Combines Build constants, the package version name, the Android id, the advertising id, the
     * carrier, the timezone and the language. country comes from the default Locale.
     */
    fun getDeviceInfo() = DeviceInfo(
        platform = Faster.PLATFORM,
        system = Faster.SYSTEM,
        systemVersion = Build.VERSION.RELEASE,
        manufacturer = Build.MANUFACTURER,
        deviceModel = Build.MODEL,
        appVersion = context.packageInfo().versionName,
        sdkVersion = Faster.SDK_VERSION_NAME,
        vendorId = context.androidId(),
        advertisingId = context.advertisingId(),
        carrierId = context.getCarrier(),
        timezone = systemTimezone(),
        language = systemLanguage(),
        country = Locale.getDefault().country,
    )
}
