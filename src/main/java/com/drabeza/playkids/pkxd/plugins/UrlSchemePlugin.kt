/*
 * Gives Unity the link the hosting Activity was opened with, plus a pending flag it can read and
 * clear.
 */
package com.drabeza.playkids.pkxd.plugins

import android.util.Log

object UrlSchemePlugin : UnityPlugin() {
    const val TAG = "UrlSchemeIntentPlugin"
    const val URL_SCHEME_KEY = "FROM_APP"
    var hasPendingUrlScheme = false

    fun getUrlSchemeIntent(): String {
        // The FROM_APP extra wins, then the data URI; with neither, the text "null" comes back.
        val urlSchemeIntent =
            Activity?.intent?.getStringExtra(URL_SCHEME_KEY) ?: Activity?.intent?.data.toString()

        Log.d(TAG, urlSchemeIntent)

        return urlSchemeIntent
    }

    fun hasPendingUrlSchemeIntent(): Boolean = hasPendingUrlScheme

    fun resetPendingUrlSchemeIntent() {
        hasPendingUrlScheme = false
    }
}
