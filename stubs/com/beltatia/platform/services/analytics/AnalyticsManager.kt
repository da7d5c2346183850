// Stand-in for the maker's platform analytics SDK, which is not in this tree.
/*
 * The platform analytics stack's entry point: events sent by the game's SDKs are logged and kept
 * in order (the latest MAX_EVENTS), and fiu is the first-install id.
 */
package com.beltatia.platform.services.analytics

import android.util.Log
import java.util.UUID

class AnalyticsManager private constructor() {
    data class Event(val name: String, val parameters: Map<String, String>)

    /** The first-install id; AnalyticsInfoRetriever sets the stored one once it has seen the app. */
    @Volatile
    var fiu: String = UUID.randomUUID().toString()

    private val sent = ArrayDeque<Event>()

    val events: List<Event> get() = synchronized(sent) { sent.toList() }

    fun sendEvent(name: String, parameters: Map<String, String>) {
        Log.i(TAG, "$name $parameters")
        synchronized(sent) {
            sent.addLast(Event(name, parameters.toMap()))
            while (sent.size > MAX_EVENTS) sent.removeFirst()
        }
    }

    companion object {
        private const val TAG = "BeltatiaAnalytics"
        private const val MAX_EVENTS = 1000
        private val instance = AnalyticsManager()

        @JvmStatic
        fun getInstance(): AnalyticsManager = instance
    }
}
