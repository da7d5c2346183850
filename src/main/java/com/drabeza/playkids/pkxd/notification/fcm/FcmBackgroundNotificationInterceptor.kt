package com.drabeza.playkids.pkxd.notification.fcm

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.MessageForwardingService
import com.unity3d.player.UnityPlayer

/**
 * A push tapped while the app was in the background opens the launcher activity with the FCM
 * message in its extras: hands that message over to the FCM forwarding service.
 */
object FcmBackgroundNotificationInterceptor {
    private const val TAG = "[FCM]"

    fun intercept(intent: Intent?) {
        val extras = intent?.extras ?: return
        val context = UnityPlayer.currentActivity ?: return

        val from = extras.getString("from")
        val messageId = extras.getString("google.message_id") ?: extras.getString("message_id")
        if (from == null || messageId == null) {
            return
        }

        Log.d(TAG, "Background notification opened: $messageId")
        MessageForwardingService.enqueueWork(
            context, Intent(context, MessageForwardingService::class.java).apply {
                action = "com.google.android.c2dm.intent.RECEIVE"
                putExtras(intent)
                data = intent.data
            })
    }
}
