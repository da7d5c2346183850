package adsmanager.core.mediation

import adsmanager.core.internal.LoadTrigger

/** Decides when each full-screen unit of one cache controller loads. */
internal interface CacheCoordinator {
    /** Something happened that may call for loads (init, foreground, cache miss, ...). */
    fun onTrigger(trigger: LoadTrigger)
    /** Loads one unit now. */
    suspend fun requestUnit(adUnitId: String, trigger: LoadTrigger)
    /** The unit's ad was refused at show time (creative block): back off, then reload. */
    fun onShowRefused(adUnitId: String)
    /** The unit's ad closed or failed to display: reload it. */
    fun onAdShowFinished(adUnitId: String, trigger: LoadTrigger)
    fun onUnitRegistered(ad: IWildFullScreenAd)
    fun onStop()
    fun snapshots(): List<AdUnitLoadStateSnapshot>
}
