// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier): the id
// comes from the Google Play services device service, which does not run here, so the call fails
// as it does on a device without Google Play services.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.io.IOException

class AdvertisingIdClient {

    class Info(val id: String?, private val limitAdTrackingEnabled: Boolean) {
        val isLimitAdTrackingEnabled: Boolean get() = limitAdTrackingEnabled
    }

    companion object {
        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info {
            println("[ads-identifier] advertising id asked by ${context.packageName}: Google Play services unavailable")
            throw IOException("Google Play services is not available")
        }
    }
}
