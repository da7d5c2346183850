/*
 * Drives IdleInterstitialController with a fake scheduler. Its timers list holds the pending
 * (delay, action) pairs, and each cancel removes its own pair, so the test can see what is
 * scheduled and fire it by hand.
 */
package adsmanager.core.internal

import adsmanager.core.configuration.IdlePlacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdleInterstitialControllerTest {
    private val timers = mutableListOf<Pair<Long, () -> Unit>>()
    private var adActivity = false
    private val shown = mutableListOf<String>()

    private val controller = IdleInterstitialController(
        clock = { 0L },
        scheduleTimer = { delayMs, action ->
            val timer = delayMs to action
            timers += timer
            val cancel: () -> Unit = { timers.remove(timer) }
            cancel
        },
        hasAdActivity = { adActivity },
        isInterstitialReady = { true },
        onIdleElapsed = { shown += it },
    )

    /**
     * Fails unless exactly one timer is pending, and removes that timer before running its action,
     * so any timer the action schedules is the one left.
     */
    private fun fire() = timers.single().also { timers.remove(it) }.second()

    @Test
    fun showsAfterIdleSecondsOnlyWithoutAdActivityAndPausesWhileTouching() {
        controller.configure(IdlePlacement("idle", idleSeconds = 30, pausesWhileTouching = true))
        // idleSeconds 30 becomes a 30_000 ms delay.
        assertEquals(30_000L, timers.single().first)

        adActivity = true
        fire()
        assertEquals(emptyList<String>(), shown)

        adActivity = false
        controller.setTouching(true)
        // Touching cancels the pending timer because pausesWhileTouching is true.
        assertEquals(0, timers.size)
        controller.setTouching(false)
        fire()
        assertEquals(listOf("idle"), shown)

        controller.setInForeground(false)
        assertEquals(0, timers.size)
        controller.configure(null)
        controller.setInForeground(true)
        assertEquals(0, timers.size)
    }
}
