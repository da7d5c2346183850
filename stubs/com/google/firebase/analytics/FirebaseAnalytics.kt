// Stand-in for Google Analytics for Firebase (com.google.firebase:firebase-analytics), which Maven
// Central does not serve. It keeps and logs the events it is given.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.Firebase
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics internal constructor() {
    /** Every event logged, in order. */
    val loggedEvents = CopyOnWriteArrayList<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents += name to params
        Log.i("FirebaseAnalytics", "logEvent $name $params")
    }

    internal companion object {
        val instance = FirebaseAnalytics()
    }
}

val Firebase.analytics: FirebaseAnalytics get() = FirebaseAnalytics.instance
