package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdNetworkBlockMatcher
import adsmanager.core.configuration.AdStrategyBlocks
import adsmanager.core.configuration.AdStrategySlot
import adsmanager.core.configuration.NetworkMatchMode
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.Clock
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.WildFullScreenAdCacheController

/** The banner's earning rate that a full-screen ad displaces while it is on screen. */
data class BannerBasis(val usable: Boolean, val revenuePerSecond: Double)

/**
 * Both caches and the banner basis as the cost-adjusted strategies see them for one opportunity.
 * [slots] holds every unit of both types, the ready ones first in candidate order; [present] only
 * the ready ones. A slot's displaced cost is the banner rate times the ad's duration.
 */
internal class SelectionSnapshot(val basis: BannerBasis, val slots: List<Slot>) {
    val present: List<Slot> = slots.filter { it.present }

    /** The basis and each present slot's duration and cache age, as opportunity analytics. */
    fun analyticsParams(): Map<String, String> = buildMap {
        put("banner_basis_usable", basis.usable.toString())
        put("banner_basis_revenue_per_second", basis.revenuePerSecond.toString())
        present.forEach { slot ->
            put("${slot.name}_duration_seconds", slot.duration.seconds.toString())
            slot.cacheAgeSeconds?.let { put("${slot.name}_cache_age_seconds", it.toString()) }
        }
    }

    data class Duration(val seconds: Double, val fromTable: Boolean)

    data class Slot(
        val adType: AdType,
        val index: Int,
        val present: Boolean,
        val ad: IWildFullScreenAd?,
        val revenue: Double,
        val duration: Duration,
        val displacedCost: Double,
        /** A swap into this slot's type is blocked for its network. */
        val barred: Boolean,
        /** The slot's network may not join a back-to-back chain. */
        val chainBlocked: Boolean,
        val cacheAgeSeconds: Double?,
    ) {
        val name: String get() = "${adType.stringValue}_${index + 1}"
    }

    companion object {
        fun of(
            adOpportunity: AdOpportunityParams,
            config: WildAdsConfig,
            interstitialCacheController: WildFullScreenAdCacheController,
            rewardedCacheController: WildFullScreenAdCacheController,
            clock: Clock,
            bannerBasis: () -> BannerBasis,
            bannerRevenues: () -> List<Double>,
            secondsSinceLastBanner: () -> Double?,
        ): SelectionSnapshot {
            val tracked = bannerBasis()
            // A basis needs buffered banner revenue and a banner seen within the buffer's lifetime.
            val seen = secondsSinceLastBanner()?.let { it <= config.costAdjustedConfig.bannerBufferEntryTtlSeconds } == true
            val basis = if (tracked.usable && seen && bannerRevenues().isNotEmpty()) tracked else tracked.copy(usable = false)
            val placement = config.getFullscreenSpecificConfig(adOpportunity.placementId, adOpportunity.placementAdType)
            val swapTerms = AdStrategyBlocks.blockedNetworkTerms(config.adNetworksBlockedFromStrategies, AdStrategySlot.SWAP)
            val chainTerms = AdStrategyBlocks.blockedNetworkTerms(config.adNetworksBlockedFromStrategies, AdStrategySlot.BACK_TO_BACK)
            val slots = listOf(AdType.INTERSTITIAL to interstitialCacheController, AdType.REWARDED to rewardedCacheController)
                .flatMap { (adType, controller) ->
                    val ready = controller.orderedCandidatesAds
                    val absent = (controller.ads.size - ready.size).coerceAtLeast(0)
                    ready.mapIndexed { index, ad ->
                        val info = ad.adInfo
                        val duration = durationOf(config, adType, info?.adNetworkName)
                        val otherType = adType != adOpportunity.placementAdType
                        Slot(
                            adType = adType,
                            index = index,
                            present = true,
                            ad = ad,
                            revenue = ad.revenue,
                            duration = duration,
                            displacedCost = if (basis.usable) basis.revenuePerSecond * duration.seconds else 0.0,
                            barred = otherType && info != null && (
                                AdNetworkBlockMatcher.matchedTerm(info, placement.adTypeSwapConfig.blockedAdNetworkNames, NetworkMatchMode.EXACT) != null ||
                                    AdNetworkBlockMatcher.matchedTerm(info, swapTerms, NetworkMatchMode.SUBSTRING) != null
                                ),
                            chainBlocked = info != null && (
                                AdNetworkBlockMatcher.matchedTerm(info, placement.backToBackConfig.blockedAdNetworkNames, NetworkMatchMode.EXACT) != null ||
                                    AdNetworkBlockMatcher.matchedTerm(info, chainTerms, NetworkMatchMode.SUBSTRING) != null
                                ),
                            cacheAgeSeconds = info?.cachedAtMs?.let { (clock.nowMs() - it) / 1000.0 },
                        )
                    } + (0 until absent).map { i ->
                        Slot(adType, ready.size + i, false, null, 0.0, durationOf(config, adType, null), 0.0, false, false, null)
                    }
                }
            return SelectionSnapshot(basis, slots)
        }

        /** The duration table's value for the type and network, else the type's default. */
        private fun durationOf(config: WildAdsConfig, adType: AdType, network: String?): Duration {
            val cost = config.costAdjustedConfig
            val fromTable = network?.let { cost.durationTable[adType.stringValue]?.get(it) }
            if (fromTable != null) return Duration(fromTable, true)
            val default = if (adType == AdType.REWARDED) cost.defaultRewardedDurationSeconds else cost.defaultInterstitialDurationSeconds
            return Duration(default, false)
        }
    }
}
