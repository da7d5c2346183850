package com.drabeza.playkids.pkxd.plugins

import android.util.Log

/**
 * Hands the URL scheme data received by the activity intent over to Unity
 */
internal object UrlSchemeIntentPlugin : UnityPlugin() {

    const val URL_SCHEME_KEY = "URL_SCHEME_KEY"
    const val TAG = "UrlSchemeIntentPlugin"

    /**
     * Access the activity and get the URL_SCHEME_KEY from the intent extras,
     * removing it afterwards, and send back to Unity
     * @return As an [String] for the intent data, or empty if there is none
     */
    fun getUrlSchemeIntent(): String {
        // The extra is read and then removed, so it is handed to Unity once. Later calls return an
        // empty string until a new intent sets the key.
        val intentData = getActivity()?.intent?.getStringExtra(URL_SCHEME_KEY)
        getActivity()?.intent?.removeExtra(URL_SCHEME_KEY)
        Log.d(TAG, intentData ?: "")
        return intentData ?: ""
    }
}
