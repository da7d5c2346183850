/*
 * Receives AppsFlyer attribution callbacks and copies the media source, campaign and status values
 * from the conversion data into the shared fields of AppsFlyerEventsPlugin, where the getters read
 * them later. It then marks that data has arrived. Failure callbacks are only logged.
 */
package com.drabeza.playkids.pkxd.base

import android.util.Log

import com.appsflyer.AppsFlyerConversionListener
import com.drabeza.playkids.pkxd.plugins.AppsFlyerEventsPlugin

class CustomAppsFlyerConversionListener : AppsFlyerConversionListener {

    private val LOG_TAG = "AppsFlyer_6.2.3"

    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
        conversionData?.keys?.forEach {
            // A key whose value is null is stored as the text "null", because toString is called
            // on the nullable value.
            Log.d(LOG_TAG, "key:  " + it + " +  = " + conversionData[it])

            when(it) {
                "media_source" -> AppsFlyerEventsPlugin.mediaSource = conversionData[it].toString()
                "campaign" -> AppsFlyerEventsPlugin.campaign = conversionData[it].toString()
                "af_status" -> AppsFlyerEventsPlugin.afStatus = conversionData[it].toString()
            }
        }

        // Set even when the map is null or lacks all three keys, so it means a callback arrived,
        // not that any values were found.
        AppsFlyerEventsPlugin.receivedInformation = true
    }

    override fun onConversionDataFail(error: String?) {
        Log.d(LOG_TAG, "error getting conversion data: " + error)
    }

    override fun onAppOpenAttribution(conversionData: MutableMap<String, String>?) {
        // Required by the interface; intentionally empty
    }

    override fun onAttributionFailure(errorMessage: String?) {
        Log.d(LOG_TAG, "error onAttributionFailure : " + errorMessage)
    }
}
