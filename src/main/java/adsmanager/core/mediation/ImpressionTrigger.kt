package adsmanager.core.mediation

import adsmanager.core.configuration.ImpressionTriggerConfig
import adsmanager.core.internal.DelayedHandle
import adsmanager.core.internal.DelayedRunner

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decides which path reports a shown ad's paid impression: the mediation's revenue callback when
 * [ImpressionTriggerConfig.useRevenueCallback] is set, with a deadline armed at display as the
 * fallback, or the display itself. [claim] lets exactly one report through per showing.
 */
class ImpressionTrigger(
    private val config: ImpressionTriggerConfig,
    private val delayedRunner: DelayedRunner,
) {
    private val claimed = AtomicBoolean(false)
    @Volatile private var deadline: DelayedHandle? = null

    val usesRevenueCallback: Boolean get() = config.useRevenueCallback

    /** A new showing: the next report may claim again. */
    fun reset() {
        claimed.set(false)
        cancelDeadline()
    }

    /**
     * With the revenue callback, [onDeadline] runs after [REVENUE_CALLBACK_DEADLINE_MS] unless the
     * revenue report came first. Without it the display itself is the impression and nothing is armed.
     */
    fun armDeadline(onDeadline: () -> Unit) {
        if (!usesRevenueCallback) return
        deadline?.cancel()
        deadline = delayedRunner.schedule(REVENUE_CALLBACK_DEADLINE_MS, onDeadline)
    }

    fun cancelDeadline() {
        deadline?.cancel()
        deadline = null
    }

    /** True for the first report of this showing only. */
    fun claim(): Boolean = claimed.compareAndSet(false, true).also { if (it) cancelDeadline() }

    companion object {
        /** How long a display waits for the revenue callback before reporting the impression itself. */
        const val REVENUE_CALLBACK_DEADLINE_MS = 5_000L
    }
}
