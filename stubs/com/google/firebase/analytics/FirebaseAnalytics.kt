// Stand-in for Google Analytics for Firebase (com.google.firebase:firebase-analytics). Firebase's
// SDKs are served, but the app holds no Firebase project settings, without which they refuse to
// start or stay disabled. It keeps and logs the events and user properties it is given.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.Firebase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics internal constructor() {
    /** Every event logged, in order. */
    val loggedEvents = CopyOnWriteArrayList<Pair<String, Bundle?>>()

    /** The user properties set, by name. */
    val userProperties = ConcurrentHashMap<String, String>()

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents += name to params
        Log.i("FirebaseAnalytics", "logEvent $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        if (value == null) userProperties.remove(name) else userProperties[name] = value
        Log.i("FirebaseAnalytics", "setUserProperty $name=$value")
    }

    object Event {
        const val EARN_VIRTUAL_CURRENCY = "earn_virtual_currency"
        const val SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency"
        const val LOGIN = "login"
        const val SIGN_UP = "sign_up"
    }

    object Param {
        const val VALUE = "value"
        const val VIRTUAL_CURRENCY_NAME = "virtual_currency_name"
        const val ITEM_NAME = "item_name"
        const val METHOD = "method"
    }

    companion object {
        internal val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}

val Firebase.analytics: FirebaseAnalytics get() = FirebaseAnalytics.instance
