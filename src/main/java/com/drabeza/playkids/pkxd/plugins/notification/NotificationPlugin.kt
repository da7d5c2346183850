/*
 * Schedules local notifications for Unity through AlarmManager broadcasts to
 * NotificationPublisher, and cancels or inspects them by an integer identifier.
 * scheduleNotification converts the time, rejects past times, cancels any alarm with the same
 * identifier, ensures the channel exists, builds the notification and its tap intent, then arms a
 * wake-up alarm and reports the identifier back. The identifier is the PendingIntent request code,
 * which ties schedule and remove together. All work needs the current Activity; without one the
 * calls do nothing or return false.
 */
package com.drabeza.playkids.pkxd.plugins.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.drabeza.playkids.pkxd.base.UnityPlayerActivity
import com.drabeza.playkids.pkxd.plugins.FirebaseFCMPlugin
import com.drabeza.playkids.pkxd.plugins.UnityPlugin
import com.unity3d.player.R

object NotificationPlugin : UnityPlugin() {
    private const val NOTIFICATION_CHANNEL = "pkxd_default"
    private const val NOTIFICATION_COLOR = 0x00E58545
    private val vibrationPattern = longArrayOf(100, 250, 100, 500)
    private const val HOME_URI = "playkidsxd://home"

    /**
     * Errors are sent to Unity as the constant's name, for example "notificationOnPast".
     */
    enum class NotificationError {
        notificationOnPast,
        notAllowed,
        invalid,
        unknown
    }

    fun init() {
        FirebaseFCMPlugin.init()
    }

    fun scheduleNotification(
        callbackObjectName: String,
        callbackSuccessMethodName: String,
        callbackErrorMethodName: String,
        identifier: Int,
        unixTimeDate: Long,
        title: String,
        text: String,
        deepLink: String?
    ) {
        // Unity passes seconds, AlarmManager wants milliseconds: 1,700,000,000 becomes
        // 1,700,000,000,000.
        var safeUnixTime = unixTimeDate * 1000
        if (isNotificationTimeOnPast(safeUnixTime)) {
            UnityPlayerActivity.sendMessageToUnity(
                callbackObjectName,
                callbackErrorMethodName,
                NotificationError.notificationOnPast.toString()
            )
            return
        }

        // Cancelling first means scheduling an identifier again replaces the earlier alarm instead
        // of leaving two.
        removeNotification(intArrayOf(identifier))

        // Without an Activity nothing is scheduled and neither callback is sent.
        Activity?.applicationContext?.let { context ->
            createNotificationChannel(context)

            val notification = buildNotification(context, title, text, safeUnixTime, deepLink)
            val notificationIntent = buildNotificationIntent(context, identifier, notification, deepLink)
            // The identifier as request code keeps each identifier's alarm separate;
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent with the new
            // notification.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                identifier,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
            alarmManager.set(AlarmManager.RTC_WAKEUP, safeUnixTime, pendingIntent)

            UnityPlayerActivity.sendMessageToUnity(
                callbackObjectName,
                callbackSuccessMethodName,
                identifier.toString()
            )
        }
    }

    private fun isNotificationTimeOnPast(dateScheduled: Long): Boolean {
        val currentDate = System.currentTimeMillis()
        // Strictly earlier than now counts as past, so a time equal to now is accepted.
        return dateScheduled < currentDate
    }

    private fun createNotificationChannel(context: Context) {
        // Channels only exist from Android O on; earlier versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val name = context.getString(R.string.app_name)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(NOTIFICATION_CHANNEL, name, importance)
        channel.lightColor = NOTIFICATION_COLOR
        channel.vibrationPattern = vibrationPattern

        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }

    private fun buildNotification(context: Context, titleText: String, contentText: String, dateScheduled: Long, deeplink: String?): Notification {
        // A null or empty link falls back to the home link.
        val deeplinkUri = if (deeplink.isNullOrEmpty()) {
            Uri.parse(HOME_URI)
        } else {
            Uri.parse(deeplink)
        }

        val deeplinkIntent = Intent(Intent.ACTION_VIEW, deeplinkUri)
        deeplinkIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        // Every tap intent uses request code 0, so notifications with the same link share one
        // PendingIntent, and different links stay apart because the URI is part of intent
        // matching.
        val pendingDeeplink = PendingIntent.getActivity(
            context, 0, deeplinkIntent, PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setContentText(contentText)
            .setAutoCancel(true)
            .setVibrate(vibrationPattern)
            .setWhen(dateScheduled)
            .setSmallIcon(R.drawable.icon_notification)
            .setColor(NOTIFICATION_COLOR)
            .setContentIntent(pendingDeeplink)

        // An empty title is left unset rather than shown as a blank title.
        if (titleText.isNotEmpty()) {
            builder.setContentTitle(titleText)
        }

        return builder.build()
    }

    private fun buildNotificationIntent(
        context: Context,
        identifier: Int,
        notification: Notification,
        deeplink: String?
    ): Intent {
        // Only the target component and request code decide whether removeNotification later finds
        // this intent; the extras do not.
        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        notificationIntent.putExtra("notification-id", identifier)
        notificationIntent.putExtra("notification", notification)
        // Only null falls back to the home link here; an empty string is passed on as is.
        notificationIntent.putExtra("deeplink_key", deeplink ?: HOME_URI)
        return notificationIntent
    }

    /**
     * Rebuilds an intent matching the scheduled one for each identifier and cancels its
     * PendingIntent, so a pending alarm can no longer deliver; notifications already shown are not
     * touched.
     */
    fun removeNotification(identifiers: IntArray) {
        Activity?.applicationContext?.let { context ->
            for (identifier in identifiers) {
                val intent = Intent(context, NotificationPublisher::class.java)
                intent.putExtra("notification-id", identifier)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    identifier,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                pendingIntent.cancel()
            }
        }
    }

    fun isRegisteredForNotifications(): Boolean {
        // With no Activity this reports false.
        return Activity?.applicationContext?.let { context ->
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        } ?: false
    }

    fun openNativeNotificationSettings() {
        try {
            val activity = Activity ?: return
            activity.applicationContext?.let { context ->
                val packageName = context.packageName
                val intent = Intent()
                
                // Primeira tentativa - APP_NOTIFICATION_SETTINGS
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                // The package goes in under two extra keys, since different Android versions read
                // different ones.
                intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                intent.putExtra("app_package", packageName)
                
                // Checking for a handler first avoids starting an intent no installed activity can
                // open.
                val resolvedActivity = context.packageManager.resolveActivity(intent, 0)
                if (resolvedActivity != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    return
                }
                
                // Fallback para configurações gerais do app
                val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                fallbackIntent.addCategory(Intent.CATEGORY_DEFAULT)
                fallbackIntent.data = Uri.fromParts("package", packageName, null)
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(fallbackIntent)
            }
        } catch (e: Exception) {
            // Failures are recorded in Crashlytics and not passed on to Unity.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
