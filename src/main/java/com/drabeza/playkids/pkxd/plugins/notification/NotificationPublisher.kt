/*
 * BroadcastReceiver that posts the Notification parcelled in its intent, under the int id taken
 * from notification-id, then logs that id with the deeplink_key extra.
 */
package com.drabeza.playkids.pkxd.plugins.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Reached by the alarm NotificationPlugin schedules: posts the notification it carries.
 */
class NotificationPublisher : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val notification = intent.getParcelableExtra<Notification>("notification") ?: return
        // A missing id defaults to 0, and posting again with an id already shown replaces that
        // notification.
        val identifier = intent.getIntExtra("notification-id", 0)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(identifier, notification)
        Log.d("NotificationPublisher", "Posted notification $identifier -> ${intent.getStringExtra("deeplink_key")}")
    }
}
