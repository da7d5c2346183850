/*
 * Decides whether the player is bypassing ads by going offline, debounces that verdict and drives
 * a blocking popup from it. Connectivity signals, foreground returns and config changes all go
 * into onSignal, which restarts a single grace timer on the runner. When the timer fires, report
 * evaluates the connectors through OfflineBypassRule, and only a flip of isBypassing reaches
 * onVerdictChanged, the listener and syncPopup. syncPopup is the one place that brings popupUp,
 * popupPaused and adsOnScreen in line with the last reported verdict.
 */
package adsmanager.core.offline

import adsmanager.core.api.IOfflineBypassListener
import adsmanager.core.api.LogLevel
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.configuration.OfflineBypassConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.DelayedHandle
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.utils.WildLogger

/*
 * Watches the connectors and reports when ads are being bypassed by going
 * offline. A change has to hold for the whole grace window before it is
 * reported, and only a change in the verdict is reported. [currentStatus]
 * reads the connectors as they are right now, without waiting.
 *
 * The blocking popup is paused while a full-screen ad is on screen and comes
 * back to whatever is true once the ad is gone.
 *
 * Listener and ad callbacks are posted onto the runner, and the listener is
 * called from there.
 */
class OfflineBypassMonitor(
    private val readConnectors: () -> ConnectorSnapshot,
    private val isPayingUser: () -> Boolean,
    private val runner: DelayedRunner,
    private val signals: ConnectivitySignals,
    private val popup: BlockingPopup = NoBlockingPopup,
    private val onVerdictChanged: (OfflineBypassStatus, OfflineBypassConfig) -> Unit = { _, _ -> }
) : IConfigObserver {

    // Replaced whole on each config change and read by evaluate, the timer and syncPopup at the
    // moment they run.
    @Volatile
    private var config: OfflineBypassConfig = OfflineBypassConfig()

    // Set on the runner, read when a status is delivered.
    @Volatile
    private var listener: IOfflineBypassListener? = null

    // True between signals.start and signals.stop, so start and stop stay paired across config
    // changes.
    private var watching = false
    // At most one grace timer exists at a time.
    private var pending: DelayedHandle? = null
    // Holds the trigger of the first signal since the last report; it is cleared together with
    // pending when the timer fires or is cancelled.
    private var pendingTrigger: String? = null

    // We report what we last reported: the game is told once per change of the
    // verdict, not once per signal that happened to agree with itself.
    @Volatile
    private var lastReported: OfflineBypassStatus? = null

    // Whether any full-screen ad is up at all; a start doesn't stack on
    // another start.
    private var adsOnScreen = 0
    // True after show until a hide or an ad pauses it.
    private var popupUp = false

    // The popup was up and pulled down while an ad was on top, so it belongs
    // back the moment we can see the game again.
    private var popupPaused = false

    fun setListener(listener: IOfflineBypassListener?) {
        runner.post {
            this.listener = listener
            // A listener that shows up while bypassing is told the last
            // verdict, tagged as coming from the listener.
            val last = lastReported
            // Only a bypassing verdict is replayed, so a listener set before any report hears
            // nothing until the first flip.
            if (listener != null && last != null && last.isBypassing) {
                deliver(last.copy(trigger = "listener"))
            }
        }
    }

    /**
     * The status right now, not the gated one. Answers "is my income off"
     * rather than "has the hook heard yet".
     */
    fun currentStatus(): OfflineBypassStatus = evaluate("query")

    fun onFullScreenAdStarted() {
        runner.post {
            // Set to 1 rather than incremented, so two starts followed by one end bring the count
            // back to 0.
            adsOnScreen = 1
            // Only a popup that is up gets paused; otherwise popupPaused is left as it was, and
            // syncPopup decides later.
            if (popupUp) {
                popupUp = false
                popupPaused = true
                popup.pause()
            }
        }
    }

    fun onFullScreenAdEnded() {
        runner.post {
            // An end with no matching start leaves the count at 0 instead of -1.
            adsOnScreen = (adsOnScreen - 1).coerceAtLeast(0)
            syncPopup()
        }
    }

    /**
     * Re-reads the connectors after coming back to the foreground and brings
     * the popup in line.
     */
    fun onForeground() {
        runner.post {
            // The re-read goes through the grace window like any other signal, and syncPopup right
            // after it reflects only the verdict already reported.
            onSignal("foreground")
            syncPopup()
        }
    }

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // Captured before the swap so that changesTheVerdict can compare the old fields with the
        // new ones.
        val previous = config
        config = newConfig.offlineBypassConfig.withPopupWordsOrDefaults()

        when {
            // When already watching, other edits skip the re-read and only reach syncPopup.
            config.enabled && watching && config.changesTheVerdict(previous) ->
                onSignal("config")

            // On first enable the signal source is started and a first read is scheduled, so a
            // verdict forms even if no signal ever arrives.
            config.enabled && !watching -> {
                watching = true
                signals.start { onSignal(it) }
                onSignal("config")
            }

            // evaluate returns not bypassing when disabled, so a bypassing lastReported flips to
            // false and is delivered at once, while a non-bypassing one produces nothing.
            !config.enabled && watching -> {
                watching = false
                signals.stop()
                cancelPending()
                report("config")
            }
        }
        // The popup settings can change with the connectors holding still.
        syncPopup()
    }

    /**
     * Every signal, including ones that agree with what we last showed,
     * restarts the grace window; the first trigger since the last report is
     * the one reported.
     */
    internal fun onSignal(trigger: String) {
        // Signals that arrive while disabled are dropped, not queued.
        if (!config.enabled) return
        scheduleReport(trigger)
    }

    private fun scheduleReport(trigger: String) {
        // Keeps the earliest trigger: "foreground" followed within the window by "config" still
        // fires as "foreground".
        val firing = pendingTrigger ?: trigger
        pendingTrigger = firing
        pending?.cancel()
        // The window is at least one second, so graceSeconds of 0 becomes 1000 ms and 5 becomes
        // 5000 ms. Cancelling first means a steady stream of signals keeps pushing the report
        // back.
        pending = runner.schedule(config.graceSeconds.coerceAtLeast(1) * 1000L) {
            // Cleared before report, so a signal raised during reporting schedules a fresh timer
            // with its own trigger.
            pending = null
            pendingTrigger = null
            report(firing)
        }
    }

    private fun cancelPending() {
        pending?.cancel()
        pending = null
        pendingTrigger = null
    }

    private fun report(trigger: String) {
        val status = evaluate(trigger)
        // Measured against false when nothing has been reported yet, so a first verdict of not
        // bypassing is never delivered. Changes in the connector fields alone do not pass either.
        if (status.isBypassing == (lastReported?.isBypassing ?: false)) return

        lastReported = status
        // Called on every flip, even when no listener is set.
        onVerdictChanged(status, config)
        deliver(status)
        syncPopup()
    }

    // The fields that change the verdict or its timing, so that other config
    // changes don't re-read the connectors for nothing.
    private fun OfflineBypassConfig.changesTheVerdict(
        previous: OfflineBypassConfig
    ): Boolean = enabled != previous.enabled ||
            includePayingUsers != previous.includePayingUsers ||
            graceSeconds != previous.graceSeconds ||
            internetOnly != previous.internetOnly

    /**
     * Up when the reported verdict is bypassing and no full-screen ad is on
     * screen. Down everywhere else.
     */
    private fun syncPopup() {
        // Uses the reported verdict rather than a fresh read, so the popup changes only after the
        // grace window has passed.
        val bypassing = config.enabled &&
                config.showBlockingPopup &&
                lastReported?.isBypassing == true

        if (!bypassing) {
            // hide runs only if the popup was up or paused, so repeated syncs while not bypassing
            // do nothing.
            if (popupUp || popupPaused) {
                popupUp = false
                popupPaused = false
                popup.hide()
            }
            return
        }

        // While an ad is on screen the popup is left alone; onFullScreenAdEnded comes back here
        // once the ad is over.
        if (adsOnScreen > 0) return

        popupUp = true
        popupPaused = false
        // show runs on every sync while bypassing, including when the popup is already up.
        popup.show(config)
    }

    private fun evaluate(trigger: String): OfflineBypassStatus {
        // Returns a fixed status without calling readConnectors or isPayingUser.
        if (!config.enabled) {
            // Disabled reports every connector as on.
            return OfflineBypassStatus(
                false,
                false,
                true,
                true,
                true,
                trigger
            )
        }

        val snapshot = try {
            readConnectors()
        } catch (t: Throwable) {
            // No reading is a reading of "on".
            WildLogger.log(
                "[Show] offline_bypass could not read the connectors, " +
                        "counting them as on",
                LogLevel.WARNING,
                t
            )
            // With every field null, each "== false" check in the rule fails, so the verdict is
            // not bypassing.
            UNREADABLE
        }

        // Unknown connectors are shown as airplane mode off and wifi, mobile data and network on,
        // which matches the rule never counting an unknown value as off.
        return OfflineBypassStatus(
            OfflineBypassRule.isBypassing(
                snapshot = snapshot,
                config = config,
                payingUser = isPayingUser()
            ),
            snapshot.airplaneMode ?: false,
            snapshot.wifiEnabled ?: true,
            snapshot.mobileDataEnabled ?: true,
            snapshot.hasActiveNetwork ?: true,
            trigger
        )
    }

    private fun deliver(status: OfflineBypassStatus) {
        // The listener is captured now, so if it is replaced before the post runs, the old one
        // still receives this status.
        val callback = listener ?: return

        runner.post {
            // A listener that throws is logged, and the exception does not escape into the runner.
            try {
                callback.onOfflineBypassChanged(status)
            } catch (t: Throwable) {
                WildLogger.log(
                    "[Show] offline_bypass the game's listener threw",
                    LogLevel.ERROR,
                    t
                )
            }
        }
    }

    private companion object {
        val UNREADABLE = ConnectorSnapshot(
            hasActiveNetwork = null,
            wifiEnabled = null,
            mobileDataEnabled = null,
            airplaneMode = null
        )
    }
}
