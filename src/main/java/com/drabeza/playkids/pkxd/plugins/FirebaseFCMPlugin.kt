package com.drabeza.playkids.pkxd.plugins

import com.google.firebase.messaging.FirebaseMessaging

/**
 * Registers the app for Firebase Cloud Messaging pushes.
 */
object FirebaseFCMPlugin : UnityPlugin() {

    fun init() {
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
    }
}
