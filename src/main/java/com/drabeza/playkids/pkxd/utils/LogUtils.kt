/*
 * Writes debug messages to Logcat under the PKXD tag.
 */
package com.drabeza.playkids.pkxd.utils

import android.util.Log

object LogUtils {
    private const val TAG = "PKXD"

    fun DebugLog(message: String) {
        Log.d(TAG, message)
    }
}
