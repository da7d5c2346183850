/*
 * Packages the duration-adjusted stage's outcome into a flat string map for an analytics event.
 * The constructor holds every value the stage produced. analyticsParams writes the keys in a fixed
 * order into a LinkedHashMap, puts the per-slot entries last and formats scores through fixed.
 */
package adsmanager.core.analytics

import java.util.Locale

/**
 * Diagnostics from the duration-adjusted arbitration stage.
 *
 * Describes the stage's decision and reason, the served and bundle slot sets, the champion slot,
 * the number of chains evaluated, the config parameters used, and per-slot scores.
 *
 * Surfaced as `duration_adjusted_*` analytics params via [analyticsParams].
 */
data class DurationAdjustedReport(
    /** Whether the duration-adjusted stage is enabled for this call. */
    val enabled: Boolean,
    /** Whether the stage changed serving for this call. */
    var applied: Boolean,

    val swapEnabled: Boolean,
    val intIntEnabled: Boolean,
    val intRvEnabled: Boolean,
    val rvRvEnabled: Boolean,

    /** Decision of the stage, as a string for the event payload. */
    val decision: String,
    /** Reason code for the decision. */
    val reason: String,

    val servedSlots: List<String>,
    val championSlot: String?,
    /** Bundle score; null when there is none. */
    val bundleScore: Double?,
    val bundleSlots: List<String>,
    val chainsEvaluated: Int,
    val backToBackWithRewardedEnabled: Boolean,

    /** Config parameters used for this call's decision. */
    val exponentialHalfLifeSeconds: Double,
    val decayShape: String,
    val hyperbolicHalfLifeSeconds: Double,
    val backToBackExtraAdTimePenaltySeconds: Double,
    val paramClamped: Boolean,

    /** Per-slot duration-adjusted scores. */
    val slots: List<Slot>
) {
    /**
     * One per-slot entry, which adds two keys to analyticsParams whose names start with the slot's
     * name.
     */
    data class Slot(
        val name: String,
        val score: Double,
        val eligible: Boolean
    )

    /** `duration_adjusted_*` analytics extras. */
    fun analyticsParams(): Map<String, String> = LinkedHashMap<String, String>().apply {
        put("duration_adjusted_enabled", enabled.toString())
        put("duration_adjusted_applied", applied.toString())
        put("duration_adjusted_swap_enabled", swapEnabled.toString())
        put("duration_adjusted_int_int_enabled", intIntEnabled.toString())
        put("duration_adjusted_int_rv_enabled", intRvEnabled.toString())
        put("duration_adjusted_rv_rv_enabled", rvRvEnabled.toString())
        put("duration_adjusted_decision", decision)
        put("duration_adjusted_reason", reason)
        /**
         * Optional keys are left out rather than written empty: an empty served or bundle list, or
         * a null champion or bundle score, produces no entry.
         */
        if (servedSlots.isNotEmpty()) put("duration_adjusted_served_slots", servedSlots.joinToString(","))
        championSlot?.let { put("duration_adjusted_champion_slot", it) }
        bundleScore?.let { put("duration_adjusted_bundle_score", fixed(it)) }
        if (bundleSlots.isNotEmpty()) put("duration_adjusted_bundle_slots", bundleSlots.joinToString(","))
        /**
         * Counts, flags and config doubles use toString, so a half-life of 30.0 is written as
         * "30.0", while scores always get nine decimals.
         */
        put("duration_adjusted_chains_evaluated", chainsEvaluated.toString())
        put("duration_adjusted_back_to_back_with_rewarded_enabled", backToBackWithRewardedEnabled.toString())
        put("duration_adjusted_config_exponential_half_life_seconds", exponentialHalfLifeSeconds.toString())
        put("duration_adjusted_config_decay_shape", decayShape)
        put("duration_adjusted_config_hyperbolic_half_life_seconds", hyperbolicHalfLifeSeconds.toString())
        put("duration_adjusted_config_back_to_back_extra_ad_time_penalty_seconds", backToBackExtraAdTimePenaltySeconds.toString())
        put("duration_adjusted_config_clamp_parameters", paramClamped.toString())
        // Per-slot keys are prefixed with the slot name.
        slots.forEach {
            // A slot named "a" with score 0.5 yields "a_duration_adjusted_revenue" =
            // "0.500000000". A repeated slot name overwrites the earlier pair's values but keeps
            // its first position in the map.
            put("${it.name}_duration_adjusted_revenue", fixed(it.score))
            put("${it.name}_duration_adjusted_eligible", it.eligible.toString())
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the device locale. Values round to
     * nine places, so 1e-10 becomes "0.000000000".
     */
    private fun fixed(value: Double) = "%.9f".format(Locale.ROOT, value)
}
