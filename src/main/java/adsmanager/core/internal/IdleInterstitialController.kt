/*
 * Shows an interstitial when the user has been idle. While a placement is configured and the app
 * is in front, a timer of the placement's idleSeconds runs from the last input (paused while a
 * finger is down, when the placement says so). When it fires with no ad on screen and a ready
 * interstitial, onIdleElapsed is called; otherwise, and after a show or a refusal, the countdown
 * starts over.
 */
package adsmanager.core.internal

import adsmanager.core.configuration.IdlePlacement

class IdleInterstitialController(
    // The idle time is measured by the scheduled timers, so the clock is not read.
    @Suppress("UNUSED_PARAMETER") clock: Clock,
    private val scheduleTimer: (Long, () -> Unit) -> (() -> Unit),
    private val hasAdActivity: () -> Boolean,
    private val isInterstitialReady: (String) -> Boolean,
    private val onIdleElapsed: (String) -> Unit,
) {
    private var placement: IdlePlacement? = null
    private var inForeground = true
    private var touching = false
    private var cancelTimer: (() -> Unit)? = null

    val isEnabled: Boolean get() = placement != null

    fun configure(placement: IdlePlacement?) {
        this.placement = placement
        restart()
    }

    fun onUserInput() = restart()

    fun setTouching(touching: Boolean) {
        this.touching = touching
        onUserInput()
    }

    fun setInForeground(inForeground: Boolean) {
        this.inForeground = inForeground
        restart()
    }

    /** A rule refused the idle show: wait a whole idle period again. */
    fun onRefused() = onUserInput()

    private fun restart() {
        cancelTimer?.invoke()
        cancelTimer = null
        val current = placement ?: return
        if (!inForeground || (touching && current.pausesWhileTouching)) return
        cancelTimer = scheduleTimer(current.idleSeconds * 1000L) { elapsed(current) }
    }

    private fun elapsed(current: IdlePlacement) {
        cancelTimer = null
        if (placement != current) return
        if (!hasAdActivity() && isInterstitialReady(current.placementId)) onIdleElapsed(current.placementId)
        restart()
    }
}
