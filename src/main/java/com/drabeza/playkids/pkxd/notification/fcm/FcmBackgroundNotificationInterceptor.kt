package com.drabeza.playkids.pkxd.notification.fcm

import android.content.Intent
import com.drabeza.playkids.pkxd.base.UnityPlayerActivity
import com.unity3d.player.UnityPlayer

/**
 * A push tapped while the app was in the background opens the launcher activity with the FCM
 * message in its extras: the activity hands that message over to the FCM forwarding service.
 */
object FcmBackgroundNotificationInterceptor {

    fun intercept(intent: Intent?) {
        val activity = UnityPlayer.currentActivity as? UnityPlayerActivity ?: return
        activity.firebaseCloudMessagingWorkaround(intent ?: return)
    }
}
