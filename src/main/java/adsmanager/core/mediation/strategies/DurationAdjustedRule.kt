/*
 * Picks what to show for one ad opportunity. Each cached candidate is scored as its revenue times
 * a duration decay, and the best eligible single is weighed against the best allowed bundle.
 * decide first builds one Verdict per candidate, and both the single argmax and the bundle pool
 * read those verdicts. Bundles come from combinations and are gated by the toggles. One strict
 * tiebreak (score, then duration, then revenue) settles singles, bundles and the final
 * bundle-against-single choice. No state survives between calls.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.configuration.DurationDecayShape
import kotlin.math.exp

/**
 * Duration-adjusted selection for one opportunity. It picks either the best single candidate or the best
 * bundle of candidates, or nothing (the floor). Every candidate is scored as revenue discounted by its
 * duration.
 * Pure: inputs are revenue, duration and opportunity scalars the caller already gathered.
 */
public object DurationAdjustedRule {

    /**
     * One cached ad seen by [decide]. [revenue] is the candidate's revenue and [durationSeconds] its duration.
     * [displacedCost] is read only by the capacity check ([Params.bannerDisplacementPercentageThreshold]) on a
     * non-rewarded opportunity. [rewarded] is the candidate's own ad type matched against the opportunity.
     * [barred] and [chainBlocked] default `false`. On a non-rewarded opportunity a [barred] candidate cannot be
     * swapped in and never joins a bundle; a [chainBlocked] candidate never joins a bundle.
     */
    public data class Candidate(
        val rewarded: Boolean,
        val revenue: Double,
        val durationSeconds: Double,
        val displacedCost: Double,
        val barred: Boolean = false,
        val chainBlocked: Boolean = false,
    )

    /**
     * The rule's knobs. [exponentialHalfLifeSeconds] is the half-life of the exponential duration discount;
     * [decayShape] selects the discount family ([DurationDecayShape]), and [hyperbolicHalfLifeSeconds] the
     * hyperbolic half-life. [backToBackExtraAdTimePenaltySeconds] is added to a bundle's total duration once per
     * ad after the first. [bannerDisplacementPercentageThreshold] `T`: on a non-rewarded opportunity a candidate
     * is eligible only when `revenue > (T + 1) * displacedCost`. [maxChainLength] is the largest bundle size tried.
     */
    public data class Params(
        val exponentialHalfLifeSeconds: Double = 44.0, // exponential-decay half-life, in seconds
        val decayShape: DurationDecayShape = DurationDecayShape.EXPONENTIAL,
        val hyperbolicHalfLifeSeconds: Double = 23.0, // hyperbolic model's half-life, in seconds
        val backToBackExtraAdTimePenaltySeconds: Double = 0.0, // extra seconds per ad after a bundle's first
        val bannerDisplacementPercentageThreshold: Double = 0.0, // relative preference threshold, T
        val maxChainLength: Int = 2, // largest bundle size tried
    )

    /** Per-[Candidate] verdict trace. */
    public data class Verdict(
        val score: Double, // duration-decayed score = revenue * durationDecay(duration)
        val capable: Boolean, // type matches the opportunity, or may be swapped in
        val eligible: Boolean, // capable and passed the capacity check — may be served as the single
        val inChain: Boolean, // admitted to the bundle pool — not barred, not chain-blocked, passed the capacity check
    )

    /** Best bundle, at most [Params.maxChainLength] ads. Display order, best single first. */
    public data class Chain(val ads: List<Int>, val score: Double)

    /**
     * The [decide] result. [serve] is empty when nothing qualifies — the floor — and otherwise holds the indices
     * to show, in order. [reason] classifies the decision. [verdicts] is one entry per candidate, in index order.
     * [champion] is the best eligible single, or null. [bundle] is the best allowed bundle, or null.
     * [chainsEvaluated] counts the bundles whose makeup the toggles allowed.
     */
    public data class Plan(
        val serve: List<Int>,
        val reason: Reason,
        val verdicts: List<Verdict>,
        val champion: Int?,
        val bundle: Chain?,
        val chainsEvaluated: Int,
    )

    /** [decide]'s outcome label. */
    public enum class Reason(public val token: String) {
        // Given whenever serve is non-empty, whether a single or a bundle won. The other three
        // labels all describe an empty serve.
        ARGMAX("argmax"),
        FLOOR("floor"),
        NO_CAPABLE("no_capable"),
        EMPTY_CACHE("empty_cache"),
    }

    /**
     * The toggle inputs [decide] needs: whether a candidate of the other ad type may be swapped in, and which
     * bundle compositions to try. All default `false`.
     */
    public data class Toggles(
        val swap: Boolean = false,
        val intInt: Boolean = false,
        val intRv: Boolean = false,
        val rvRv: Boolean = false,
    )

    /**
     * Decide one opportunity. [candidates] is indexed `0..n-1`, the indices the result refers to,
     * [rewardedOpportunity] the opportunity signal, [toggles] / [params] the rule knobs. Empty [candidates]
     * yields the floor with [Reason.EMPTY_CACHE] and no verdicts.
     */
    @Suppress("LongMethod")
    public fun decide(
        candidates: List<Candidate>,
        rewardedOpportunity: Boolean,
        toggles: Toggles,
        params: Params,
    ): Plan {
        /**
         * Both shapes halve the value at their half-life. A non-positive half-life turns the
         * discount off by returning a factor of 1.
         */
        fun durationDecay(seconds: Double): Double =
            if (params.decayShape == DurationDecayShape.HYPERBOLIC) {
                // Example with a half-life of 23: 23 seconds gives 23/46 = 0.5, and 69 seconds
                // gives 23/92 = 0.25. This curve falls off slower than the exponential one for
                // long durations.
                if (params.hyperbolicHalfLifeSeconds <= 0) 1.0 else params.hyperbolicHalfLifeSeconds / (params.hyperbolicHalfLifeSeconds + seconds)
            } else {
                // Example with a half-life of 44: 44 seconds gives exp(-ln2) = 0.5, and 88 seconds
                // gives 0.25.
                if (params.exponentialHalfLifeSeconds <= 0) 1.0 else exp(-LN2 * seconds / params.exponentialHalfLifeSeconds)
            }

        /**
         * One verdict per candidate, in index order. Later steps index verdicts and candidates
         * with the same integer.
         */
        val verdicts =
            candidates.map { c ->
                val typeMatch = c.rewarded == rewardedOpportunity
                // Barring counts only on a non-rewarded opportunity. On a rewarded one the flag is
                // ignored.
                val barredHere = !rewardedOpportunity && c.barred
                // A type-matching candidate is capable whatever its flags. One of the other type
                // needs swap on and must not be barred here. Capacity example on a non-rewarded
                // opportunity: with T = 0.5 and displacedCost 2, revenue must exceed 3, so 3
                // exactly fails.
                val participation = typeMatch || (toggles.swap && !barredHere)
                // On a non-rewarded opportunity a candidate must beat its displaced cost by (T + 1)x;
                // degenerates to `revenue > displacedCost` at T = 0.
                val capacity = rewardedOpportunity ||
                    c.revenue > (params.bannerDisplacementPercentageThreshold + 1.0) * c.displacedCost
                // Score is computed for every candidate, eligible or not, so the member sort below
                // can compare any pool members. inChain ignores the type match and the swap
                // toggle; bundle makeup is gated later by allowed.
                Verdict(
                    score = c.revenue * durationDecay(c.durationSeconds),
                    capable = participation,
                    eligible = participation && capacity,
                    inChain = !barredHere && !c.chainBlocked && capacity,
                )
            }

        // Single argmax over the eligible set: highest duration-decayed score, ties to the lower
        // duration then the higher raw revenue, a full tie to the lower index (the first kept on "not beaten").
        val eligibleIndices = candidates.indices.filter { verdicts[it].eligible }
        /**
         * Stays null when nothing is eligible. The plan then reports no champion.
         */
        var champion: Int? = null
        /**
         * eligibleIndices ascends and a full tie never beats, so the lower index keeps the spot.
         * Example: equal scores with durations 15 and 30 go to the 15-second ad.
         */
        for (i in eligibleIndices) {
            val current = champion
            if (current == null || singleBeats(verdicts, candidates, i, current)) champion = i
        }

        // Best bundle: every combination of 2..maxChainLength in-chain candidates whose makeup the toggles
        // allow. Score = sum(revenue) * durationDecay(sum(duration) + (k-1) * back-to-back penalty); ties to the
        // lower total duration, then the higher total revenue; a full tie keeps the earlier bundle. The members
        // are ordered by the single-ad comparison, best first.
        var chain: Chain? = null
        /**
         * Chain stores only the score. The winning bundle's totals are kept here for the beats
         * tiebreak and the final comparison with the champion.
         */
        var chainTotalDurationSec = 0.0
        var chainTotalRevenue = 0.0
        /**
         * Counts every combination that passes allowed, winners or not.
         */
        var chainsEvaluated = 0

        /**
         * Example: revenues 1.0 and 2.0, durations 20 and 24, penalty 0 and an exponential
         * half-life of 44. The tail is 44, so the score is 3.0 * 0.5 = 1.5. With a penalty of 4
         * the tail becomes 48.
         */
        fun chainScore(ads: List<Int>): Double {
            val sumDuration = ads.sumOf { candidates[it].durationSeconds }
            val tail = sumDuration + (ads.size - 1) * params.backToBackExtraAdTimePenaltySeconds
            return ads.sumOf { candidates[it].revenue } * durationDecay(tail)
        }

        // Composition gate: the three-toggle check against the interstitial/rewarded makeup.
        fun allowed(combo: List<Int>): Boolean {
            // Counts each member's own rewarded flag, not the opportunity's type.
            val rvCount = combo.count { candidates[it].rewarded }
            // Example: one rewarded and one non-rewarded member gives rvCount 1, which is neither
            // 0 nor the size, so intRv decides.
            return when {
                rvCount == 0 -> toggles.intInt // int+int
                rvCount == combo.size -> toggles.rvRv // rv+rv
                else -> toggles.intRv // int+rv
            }
        }

        /**
         * The pool is in index order, so every combination lists ascending indices.
         */
        val pool = candidates.indices.filter { verdicts[it].inChain }
        /**
         * With maxChainLength below 2 the range is empty and no bundle is tried. Sizes run
         * smallest first, and each size tries C(pool size, size) combinations.
         */
        for (size in 2..params.maxChainLength) {
            for (combo in combinations(pool, size)) {
                if (!allowed(combo)) continue
                chainsEvaluated++
                val totalDuration = combo.sumOf { candidates[it].durationSeconds }
                val totalRevenue = combo.sumOf { candidates[it].revenue }
                val score = chainScore(combo)
                val best = chain
                // The strict beats means a fully tied later bundle never replaces the earlier one.
                // A full tie therefore keeps the smaller size, or the earlier combination within a
                // size.
                if (best != null && !beats(score, totalDuration, totalRevenue, best.score, chainTotalDurationSec, chainTotalRevenue)) {
                    continue
                }
                // Sorts only when the bundle is the new leader. sortedWith is stable, so fully
                // tied members keep ascending index order.
                val ordered =
                    combo.sortedWith { a, b ->
                        when {
                            singleBeats(verdicts, candidates, a, b) -> -1
                            singleBeats(verdicts, candidates, b, a) -> 1
                            else -> 0
                        }
                    }
                // The chain and its two totals must be updated together. Otherwise later beats
                // calls would compare against stale tiebreak values.
                chain = Chain(ordered, score)
                chainTotalDurationSec = totalDuration
                chainTotalRevenue = totalRevenue
            }
        }

        // The bundle is served when it beats the single champion under the same tiebreak; otherwise the
        // champion alone, or nothing (the floor).
        val bestChain = chain
        val champ = champion
        /**
         * The bundle must strictly beat the champion under the same tiebreak. On a full tie, or on
         * an equal score with the champion shorter, the single is served. Example: both score 1.5,
         * bundle 44 seconds against a 20-second champion, so the champion is served.
         */
        val serve: List<Int> =
            if (bestChain != null && (
                    champ == null || beats(
                        bestChain.score, chainTotalDurationSec, chainTotalRevenue,
                        verdicts[champ].score, candidates[champ].durationSeconds, candidates[champ].revenue,
                    )
                    )
            ) {
                // Members are already ordered best single first.
                bestChain.ads
            } else {
                // Empty when there is no champion, which is the floor.
                listOfNotNull(champ)
            }

        // Reason taxonomy. [serve] empty = floor.
        val reason =
            when {
                // Checked before the empty-cache case; an empty candidate list can never produce a
                // non-empty serve anyway.
                serve.isNotEmpty() -> Reason.ARGMAX
                candidates.isEmpty() -> Reason.EMPTY_CACHE
                // Floor despite capable candidates means none passed capacity and no bundle won.
                verdicts.any { it.capable } -> Reason.FLOOR
                else -> Reason.NO_CAPABLE
            }

        /**
         * Champion is reported even when the bundle is served, and the bundle is reported even
         * when it lost.
         */
        return Plan(serve, reason, verdicts, champion, bestChain, chainsEvaluated)
    }

    /**
     * Whether [candidate] beats [incumbent] as a single: higher score, then lower duration, then higher
     * revenue; a full tie is not a beat.
     */
    private fun singleBeats(
        verdicts: List<Verdict>,
        candidates: List<Candidate>,
        candidate: Int,
        incumbent: Int,
    ): Boolean =
        verdicts[candidate].score > verdicts[incumbent].score ||
            (
                verdicts[candidate].score == verdicts[incumbent].score &&
                    (
                        candidates[candidate].durationSeconds < candidates[incumbent].durationSeconds ||
                            (
                                candidates[candidate].durationSeconds == candidates[incumbent].durationSeconds &&
                                    candidates[candidate].revenue > candidates[incumbent].revenue
                            )
                    )
            )

    /** All [k]-element combinations of [items], each in the items' order. */
    private fun <T> combinations(
        items: List<T>,
        k: Int,
    ): List<List<T>> =
        when {
            // Exactly one combination of size zero, the empty list, which ends the include-head
            // branch.
            k == 0 -> listOf(emptyList())
            // Too few items left, so this branch yields nothing.
            items.size < k -> emptyList()
            else -> {
                val head = items.first()
                val tail = items.drop(1)
                // Combinations that include head come first, then those that skip it, which keeps
                // the items' order. Example: [0, 1, 2] with k = 2 gives [0, 1], [0, 2], [1, 2].
                combinations(tail, k - 1).map { listOf(head) + it } + combinations(tail, k)
            }
        }

    /**
     * Strict "a beats b": higher score wins; a score tie falls to the lower total duration, then the
     * higher total revenue; a full tie is not a beat.
     */
    private fun beats(sa: Double, da: Double, ra: Double, sb: Double, db: Double, rb: Double): Boolean =
        sa > sb || (sa == sb && (da < db || (da == db && ra > rb)))

    /** ln(2) — half-life to time-constant conversion. */
    private const val LN2: Double = 0.6931471805599453
}
