/*
 * Facts about the device and app that config requests and analytics carry.
 */
package adsmanager.core.utils

internal interface IWildAdsDeviceInfo {
    fun systemVersion(): String
    fun appBuildNumber(): String
    fun appBundle(): String
    fun languageCode(): String
    fun regionCode(): String
    fun deviceType(): String
    fun deviceModel(): String
    fun appVersion(): String
    fun appVersionWithBuildNumber(): String
    fun vendorIdentifier(): String
    fun advertisingId(): String
    fun isLATEnabled(): Boolean
    suspend fun hasAdvertisingId(): Boolean
    fun timeZoneName(): String
    suspend fun connectionType(): String
}
