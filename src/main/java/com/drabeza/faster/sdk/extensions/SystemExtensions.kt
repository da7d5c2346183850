package com.drabeza.faster.sdk.extensions

import android.media.MediaDrm
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

private val WIDEVINE_UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)

/**
 * SHA-256 (hex) of the Widevine DRM device id; null when the device has no such DRM.
 */
fun drmId(): String? = try {
    val drm = MediaDrm(WIDEVINE_UUID)
    try {
        MessageDigest.getInstance("SHA-256")
            .digest(drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID))
            .joinToString("") { "%02x".format(it) }
    } finally {
        drm.close()
    }
} catch (throwable: Throwable) {
    null
}

fun systemTimezone(): String = TimeZone.getDefault().id

fun systemLanguage(): String = Locale.getDefault().toLanguageTag()
