/*
 * Keeps the most recent analytics events the SDK sent, for the debug console. Bounded, newest last.
 */
package adsmanager.core.analytics

data class DebugAnalyticsEvent(val name: String, val parameters: Map<String, String>)

class DebugAnalyticsEventStore {
    private val events = ArrayDeque<DebugAnalyticsEvent>()

    @Synchronized
    fun addEvent(event: DebugAnalyticsEvent) {
        if (events.size == CAPACITY) events.removeFirst()
        events.addLast(event)
    }

    companion object {
        private const val CAPACITY = 200

        val shared = DebugAnalyticsEventStore()

        /** No debug console is bundled in this app. */
        const val consoleAvailable: Boolean = false

        fun recordEvent(name: String, parameters: Map<String, String>) =
            shared.addEvent(DebugAnalyticsEvent(name, parameters))
    }
}
