package adsmanager.core.mediation.strategies

import adsmanager.core.api.AdType

/**
 * Banner-adjusted choice for one opportunity. A candidate's value is its revenue less the banner
 * revenue it displaces. On an interstitial placement an ad must clear the floor
 * (revenue > (threshold + 1) x displaced cost); a rewarded placement has no floor. The champion of
 * the placement type may give way to the other type when the swap gate passes (its value beats the
 * champion's by the swap multiplier), and a back-to-back chain is served when the gate passes (the
 * chain's value beats the single's by the back-to-back multiplier).
 */
internal object BannerAdjustedRule {
    data class Candidate(
        val adType: AdType,
        val revenue: Double,
        val displacedCost: Double,
        val pressureFits: Boolean,
        val chainFits: Boolean,
    ) {
        val value: Double get() = revenue - displacedCost
        val viable: Boolean get() = pressureFits
    }

    data class Settings(
        val threshold: Double,
        val swapMultiplier: Double,
        val backToBackMultiplier: Double,
        val adsAmount: Int,
        val interstitialSwap: Boolean = false,
        val interstitialBackToBack: Boolean = false,
        val interstitialBackToBackRewarded: Boolean = false,
        val rewardedSwap: Boolean = false,
        val rewardedBackToBack: Boolean = false,
        val rewardedBackToBackRewarded: Boolean = false,
        val rewardedBackToBackInterstitial: Boolean = false,
    )

    data class Gate(val evaluated: Boolean = false, val passed: Boolean = false)

    /** Why the plan serves nothing on purpose; the callers name only this one. */
    enum class Reason(val token: String) {
        FLOORED_ALL("floored_all"),
    }

    /** [serve] lists candidate indices in showing order; [interstitial]/[rewarded] are the champions, -1 when none. */
    data class Plan(
        val serve: List<Int> = emptyList(),
        val reason: Reason? = null,
        val interstitial: Int = -1,
        val rewarded: Int = -1,
        val swapGate: Gate = Gate(),
        val backToBackGate: Gate = Gate(),
    )

    fun clearsFloor(revenue: Double, displacedCost: Double, threshold: Double): Boolean =
        revenue > (threshold + 1.0) * displacedCost

    fun decideInterstitial(candidates: List<Candidate>, settings: Settings): Plan =
        decide(candidates, settings, AdType.INTERSTITIAL, floored = true)

    fun decideRewarded(candidates: List<Candidate>, settings: Settings): Plan =
        decide(candidates, settings, AdType.REWARDED, floored = false)

    private fun decide(candidates: List<Candidate>, settings: Settings, own: AdType, floored: Boolean): Plan {
        fun servable(i: Int) = candidates[i].viable &&
            (!floored || clearsFloor(candidates[i].revenue, candidates[i].displacedCost, settings.threshold))
        fun champion(type: AdType) = candidates.indices.filter { candidates[it].adType == type && servable(it) }
            .maxByOrNull { candidates[it].value } ?: -1
        val interstitial = champion(AdType.INTERSTITIAL)
        val rewarded = champion(AdType.REWARDED)
        val ownChampion = if (own == AdType.INTERSTITIAL) interstitial else rewarded
        val otherChampion = if (own == AdType.INTERSTITIAL) rewarded else interstitial
        val swapAllowed = if (own == AdType.INTERSTITIAL) settings.interstitialSwap else settings.rewardedSwap
        val swapGate = if (swapAllowed && otherChampion >= 0) {
            Gate(true, ownChampion < 0 || candidates[otherChampion].value > candidates[ownChampion].value * settings.swapMultiplier)
        } else {
            Gate()
        }
        val single = if (swapGate.passed) otherChampion else ownChampion
        if (single < 0) {
            val reason = if (floored && candidates.any { it.viable }) Reason.FLOORED_ALL else null
            return Plan(reason = reason, interstitial = interstitial, rewarded = rewarded, swapGate = swapGate)
        }
        val chainAllowed = if (own == AdType.INTERSTITIAL) settings.interstitialBackToBack else settings.rewardedBackToBack
        val followerTypes = if (own == AdType.INTERSTITIAL) {
            setOfNotNull(AdType.INTERSTITIAL, AdType.REWARDED.takeIf { settings.interstitialBackToBackRewarded })
        } else {
            setOfNotNull(AdType.REWARDED.takeIf { settings.rewardedBackToBackRewarded }, AdType.INTERSTITIAL.takeIf { settings.rewardedBackToBackInterstitial })
        }
        val followers = candidates.indices
            .filter { it != single && candidates[it].adType in followerTypes && candidates[it].chainFits && servable(it) }
            .sortedByDescending { candidates[it].value }
            .take(settings.adsAmount.coerceAtLeast(2) - 1)
        val chain = listOf(single) + followers
        val backToBackGate = if (chainAllowed && candidates[single].chainFits && followers.isNotEmpty()) {
            Gate(true, chain.sumOf { candidates[it].value } > candidates[single].value * settings.backToBackMultiplier)
        } else {
            Gate()
        }
        return Plan(if (backToBackGate.passed) chain else listOf(single), null, interstitial, rewarded, swapGate, backToBackGate)
    }
}
