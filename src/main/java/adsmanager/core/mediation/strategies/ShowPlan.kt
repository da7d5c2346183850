package adsmanager.core.mediation.strategies

import adsmanager.core.mediation.IWildFullScreenAd

/** The ads a show plays: one, or a chain shown back to back over the underlay. */
sealed class ShowPlan {
    abstract val ads: List<IWildFullScreenAd>

    data class Single(val ad: IWildFullScreenAd) : ShowPlan() {
        override val ads: List<IWildFullScreenAd> get() = listOf(ad)
    }

    data class Chain(
        override val ads: List<IWildFullScreenAd>,
        val secondsToSkip: Int,
        val forceCloseDelaySeconds: Int,
    ) : ShowPlan()
}
