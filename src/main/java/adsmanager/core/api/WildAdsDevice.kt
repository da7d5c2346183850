/*
 * Device facts the game asks of the SDK.
 */
package adsmanager.core.api

import adsmanager.core.utils.DeviceFormFactor
import android.content.Context

object WildAdsDevice {
    fun formFactor(context: Context): String = DeviceFormFactor.label(context)
}
