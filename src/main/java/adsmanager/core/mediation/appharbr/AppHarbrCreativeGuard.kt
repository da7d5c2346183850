/*
 * Wraps an IAppHarbrBridge so its calls run only on the main thread and its exceptions never reach
 * the caller. Full-screen watching and verdicts return a value, so they run synchronously and are
 * refused off the main thread. Banner watching and unwatching return nothing, so they are posted
 * through onMain instead. Every observer handed to the bridge is wrapped so its callbacks reach
 * the delegate through onMain.
 */
package adsmanager.core.mediation.appharbr

import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.mediation.CreativeIncident
import adsmanager.core.mediation.CreativeObserver
import adsmanager.core.mediation.CreativeVerdict
import adsmanager.core.mediation.ICreativeGuard
import adsmanager.core.utils.WildLogger

/**
 * Calls the AppHarbr bridge only from the main thread, wraps each call, and relays every
 * observer callback onto the main thread.
 */
class AppHarbrCreativeGuard(
    private val bridge: IAppHarbrBridge,
    private val onMain: (() -> Unit) -> Unit,
    private val isMainThread: () -> Boolean,
    private val adTypes: Set<AdType> = AdType.entries.toSet(),
    override val loadDeadlineMs: Long = 1_000L,
) : ICreativeGuard {

    override fun monitors(adType: AdType): Boolean = adType in adTypes

    override fun watchFullScreen(
        adType: AdType,
        adObject: Any,
        adUnitId: String,
        listener: Any,
        observer: CreativeObserver,
    ): Any? {
        // Off the main thread the publisher's own listener is returned unchanged, so the ad still
        // gets its callbacks but is not monitored.
        if (!onMainThread("watch", adType, adUnitId)) return listener
        return try {
            bridge.watchFullScreen(adType, adObject, adUnitId, listener, MainThreadObserver(observer, onMain))
        } catch (error: Throwable) {
            WildLogger.log("[Mediation] appharbr call failed call=watch ad_type=$adType ad_unit=$adUnitId", LogLevel.WARNING, error)
            // A failing bridge is handled the same way as a refused call: the unwrapped listener
            // goes back to the caller.
            listener
        }
    }

    override fun watchBanner(adView: Any, adUnitId: String, listener: Any, observer: CreativeObserver) {
        // The whole call, including the guarded block, is posted, so any exception from the bridge
        // is logged on the main thread rather than thrown to the caller.
        onMain {
            guarded("watch", AdType.BANNER, adUnitId, fallback = Unit) {
                bridge.watchBanner(adView, adUnitId, listener, MainThreadObserver(observer, onMain))
            }
        }
    }

    override fun unwatch(adType: AdType, adObject: Any) {
        onMain {
            guarded("unwatch", adType, adUnitId = null, fallback = Unit) {
                bridge.unwatch(adType, adObject)
            }
        }
    }

    override fun verdict(adType: AdType, adObject: Any): CreativeVerdict {
        // Both a refusal and a failure give CLEAR, so an error never leads to a blocking verdict.
        if (!onMainThread("verdict", adType, adUnitId = null)) return CreativeVerdict.CLEAR
        return guarded("verdict", adType, adUnitId = null, fallback = CreativeVerdict.CLEAR) {
            bridge.verdict(adType, adObject)
        }
    }

    private fun onMainThread(call: String, adType: AdType, adUnitId: String?): Boolean {
        if (isMainThread()) return true
        WildLogger.log(
            "[Mediation] appharbr call refused off the main thread call=$call ad_type=$adType${adUnitId?.let { " ad_unit=$it" }.orEmpty()}",
            LogLevel.WARNING,
        )
        return false
    }

    /**
     * Catches any Throwable, logs it with the call name and ad type (plus the ad unit when it is
     * non-null), and returns fallback.
     */
    private fun <T> guarded(call: String, adType: AdType, adUnitId: String?, fallback: T, block: () -> T): T =
        try {
            block()
        } catch (error: Throwable) {
            WildLogger.log(
                "[Mediation] appharbr call failed call=$call ad_type=$adType${adUnitId?.let { " ad_unit=$it" }.orEmpty()}",
                LogLevel.WARNING,
                error,
            )
            fallback
        }

    /**
     * onBlocked and onAnalyzed are posted, not run inline, even when the bridge already calls them
     * on the main thread.
     */
    private class MainThreadObserver(
        private val delegate: CreativeObserver,
        private val onMain: (() -> Unit) -> Unit,
    ) : CreativeObserver {
        override fun onBlocked(incident: CreativeIncident) = onMain { delegate.onBlocked(incident) }
        override fun onAnalyzed(result: String) = onMain { delegate.onAnalyzed(result) }
    }
}
