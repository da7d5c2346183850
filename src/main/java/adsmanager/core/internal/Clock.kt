/*
 * Time sources: wall-clock time and time since boot (which keeps counting in deep sleep and does
 * not jump with clock changes). Code takes a Clock so tests can drive time.
 */
package adsmanager.core.internal

fun interface Clock {
    fun nowMs(): Long
}

object SystemClock : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()
}

object ElapsedRealtimeClock : Clock {
    override fun nowMs(): Long = android.os.SystemClock.elapsedRealtime()
}
