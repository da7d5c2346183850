// Stand-in for the Singular attribution SDK (com.singular.sdk), which Maven Central does not serve.
// It keeps and logs the ad revenue it is given.
package com.singular.sdk

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class SingularAdData(val adPlatform: String?, val currency: String?, val revenue: Double) {
    var adType: String? = null
        private set

    fun withAdType(adType: String): SingularAdData = apply { this.adType = adType }

    override fun toString() = "SingularAdData(adPlatform=$adPlatform, currency=$currency, revenue=$revenue, adType=$adType)"
}

object Singular {
    /** Every ad revenue report, in order. */
    val adRevenues = CopyOnWriteArrayList<SingularAdData>()

    @JvmStatic
    fun adRevenue(data: SingularAdData) {
        adRevenues += data
        Log.i("Singular", "adRevenue $data")
    }
}
