package adsmanager.core.mediation

import adsmanager.core.configuration.CacheConfig
import adsmanager.core.internal.Clock
import adsmanager.core.internal.LoadEventListener
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.internal.SystemClock

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * The non-Nefta coordinator: one [AdUnitLoader] per unit, at most [CacheConfig.maxParallelLoads]
 * loads at a time. With [CacheConfig.phasedInitialLoad], the first
 * [CacheConfig.serialInitialLoadCount] units of the first trigger load one after another, and the
 * rest then load in parallel. The cached-ads limit of [callbacks] holds loads back while the ready
 * and loading units reach it.
 */
internal class HybridLoadCoordinator(
    ads: List<IWildFullScreenAd>,
    private val config: CacheConfig,
    private val scope: CoroutineScope,
    private val callbacks: AdUnitLoader.Callbacks,
    private val listener: LoadEventListener = LoadEventListener.NONE,
    private val clock: Clock = SystemClock,
) : CacheCoordinator {

    private val retryPolicy = HybridRetryPolicy(config)
    private val limiter = Semaphore(config.maxParallelLoads.coerceAtLeast(1))
    private val loaders = CopyOnWriteArrayList<AdUnitLoader>()
    private val lock = Any()

    // Phased initial load: units started serially so far, and whether the phase is over.
    private var serialStarted = 0
    private var phaseDone = !config.phasedInitialLoad || config.serialInitialLoadCount <= 0

    private val loaderCallbacks = object : AdUnitLoader.Callbacks by callbacks {
        override fun admitUnderCacheLimit(loader: AdUnitLoader, admit: () -> Unit): Boolean {
            val limit = callbacks.cachedAdsLimit()
            val held = loaders.count {
                it !== loader && (it.ad.isReady || it.state == AdUnitLoadState.LOADING || it.state == AdUnitLoadState.QUEUED)
            }
            if (limit != null && held >= limit) return false
            admit()
            return true
        }

        override fun onUnitLoadCompleted(loader: AdUnitLoader, success: Boolean) {
            callbacks.onUnitLoadCompleted(loader, success)
            continuePhase(loader)
        }

        override fun onRetryDue(loader: AdUnitLoader, trigger: LoadTrigger) {
            callbacks.onRetryDue(loader, trigger)
            loader.requestLoad(trigger)
        }
    }

    init {
        ads.forEach { loaders += newLoader(it) }
    }

    private fun newLoader(ad: IWildFullScreenAd) =
        AdUnitLoader(ad, retryPolicy, scope, loaderCallbacks, limiter, listener, clock)

    private fun loaderFor(adUnitId: String) = loaders.firstOrNull { it.adUnitId == adUnitId }

    override fun onTrigger(trigger: LoadTrigger) {
        // While the serial phase runs, a trigger goes to its current unit only (a unit left idle,
        // e.g. while the app was stopped, starts again; a pending one ignores it).
        val serial = synchronized(lock) {
            when {
                phaseDone -> null
                serialStarted == 0 -> loaders.firstOrNull()?.also { serialStarted++ }
                else -> loaders[serialStarted - 1]
            }
        }
        if (serial != null) {
            serial.requestLoad(trigger, phasedMode = true)
            return
        }
        if (synchronized(lock) { phaseDone }) loaders.forEach { it.requestLoad(trigger) }
    }

    /** A serially loaded unit finished: start the next one, or end the phase and load the rest. */
    private fun continuePhase(finished: AdUnitLoader) {
        val next = synchronized(lock) {
            if (phaseDone || loaders.indexOf(finished) != serialStarted - 1) return
            if (serialStarted < config.serialInitialLoadCount && serialStarted < loaders.size) {
                loaders[serialStarted].also { serialStarted++ }
            } else {
                phaseDone = true
                null
            }
        }
        if (next != null) next.requestLoad(LoadTrigger.INITIALIZATION, phasedMode = true)
        else loaders.forEach { it.requestLoad(LoadTrigger.INITIALIZATION) }
    }

    override suspend fun requestUnit(adUnitId: String, trigger: LoadTrigger) {
        loaderFor(adUnitId)?.requestLoad(trigger, urgent = true)?.join()
    }

    override fun onShowRefused(adUnitId: String) {
        loaderFor(adUnitId)?.onCreativeBlocked()
    }

    override fun onAdShowFinished(adUnitId: String, trigger: LoadTrigger) {
        val loader = loaderFor(adUnitId) ?: return
        loader.onShowFinished()
        loader.requestLoad(trigger)
    }

    override fun onUnitRegistered(ad: IWildFullScreenAd) {
        loaders += newLoader(ad)
    }

    override fun onStop() {
        loaders.forEach { it.onStop() }
    }

    override fun snapshots(): List<AdUnitLoadStateSnapshot> = loaders.map { it.snapshot() }
}
