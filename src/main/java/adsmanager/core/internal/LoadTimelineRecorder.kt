/*
 * Load transitions of the ad units (loading, filled, failed, expired reload, ...), told to a
 * LoadEventListener. LoadTimelineRecorder keeps the latest ones for the debug screens.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdType

data class LoadEvent(val adType: AdType, val adUnitId: String, val transition: String, val detail: String?)

fun interface LoadEventListener {
    fun onLoadEvent(event: LoadEvent)

    companion object {
        val NONE = LoadEventListener { }
    }
}

private const val CAPACITY = 200

class LoadTimelineRecorder : LoadEventListener {
    data class Entry(val atMillis: Long, val event: LoadEvent)

    private val entries = ArrayDeque<Entry>()

    @Synchronized
    override fun onLoadEvent(event: LoadEvent) {
        entries.addLast(Entry(System.currentTimeMillis(), event))
        while (entries.size > CAPACITY) entries.removeFirst()
    }

    @Synchronized
    fun snapshot(): List<Entry> = entries.toList()
}
