/*
 * Whether the device is a phone or a tablet, by its smallest screen width (600 dp and up is a
 * tablet).
 */
package adsmanager.core.utils

import android.content.Context

object DeviceFormFactor {
    fun label(context: Context): String =
        if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
}
