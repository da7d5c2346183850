package com.drabeza.playkids.pkcore.analytics.faster

import android.content.Context
import android.util.Log
import com.drabeza.faster.sdk.analytics.FasterAnalytics

/**
 * Starts Faster analytics for the app: the device and its session are registered, the given
 * properties are put on the session, and [onStarted] runs once the session exists.
 */
object FasterAnalyticsPlugin {
    private const val TAG = "FasterAnalyticsPlugin"

    val sessionId: String?
        get() = FasterAnalytics.session.get()?.id?.toString()

    val deviceId: String?
        get() = FasterAnalytics.device.get()?.id?.toString()

    fun start(context: Context, properties: Map<String, String>, onStarted: () -> Unit) {
        try {
            FasterAnalytics.start(context)
            FasterAnalytics.session.putProperties(properties)
            onStarted()
        } catch (e: Exception) {
            Log.e(TAG, "Faster analytics failed to start", e)
        }
    }
}
