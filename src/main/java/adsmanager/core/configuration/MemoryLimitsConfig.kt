/*
 * Holds the serializable settings that cap how many ads may be cached based on host memory, and
 * how often that cap is recomputed. A caller passes an AdType and two memory suppliers to
 * maxCachedAds. Each enabled layer turns its measured megabytes into a count. Disabled layers and
 * null results are dropped, and the smallest remaining count wins, so a total layer giving 5 and a
 * free layer giving 2 yield 2. The constructor does no range check on recheckIntervalMs; only
 * effectiveRecheckIntervalMs applies the minimum-interval rule.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import kotlinx.serialization.Serializable

/**
 * Pre-load memory guard configuration.
 *
 * Two independent ceilings are tracked:
 *
 *  - [total] — total RAM layer.
 *  - [free]  — free RAM layer.
 *
 * Both enabled ceilings are evaluated; the most-restrictive outcome wins.
 *
 * @property recheckIntervalMs How often the ceiling is re-evaluated. Defaults to 30 s; values
 *           below [MIN_INTERVAL_MS] fall back to the default.
 * @property total Total-RAM layer.
 * @property free  Free-RAM layer.
 */
@Serializable
data class MemoryLimitsConfig(
    val recheckIntervalMs: Long = DEFAULT_RECHECK_INTERVAL_MS,
    val total: TotalMemoryLimitsConfig = TotalMemoryLimitsConfig(),
    val free: FreeMemoryLimitsConfig = FreeMemoryLimitsConfig(),
) {
    /**
     * Effective recheck interval in milliseconds. Anything below [MIN_INTERVAL_MS] falls back to
     * [DEFAULT_RECHECK_INTERVAL_MS], so a misconfigured 0 ms can't turn into a busy loop.
     */
    fun effectiveRecheckIntervalMs(): Long =
        if (recheckIntervalMs >= MIN_INTERVAL_MS) recheckIntervalMs else DEFAULT_RECHECK_INTERVAL_MS

    /**
     * Resolves the most-restrictive ceiling across both layers for [adType], given the host's
     * current total and free RAM. Returns null when neither layer yields a ceiling.
     *
     * The two suppliers are lambdas so the memory value is only read when the corresponding
     * layer is enabled.
     */
    fun maxCachedAds(
        adType: AdType,
        totalMemoryMb: () -> Long,
        freeMemoryMb: () -> Long,
    ): Int? =
        listOfNotNull(
            if (total.enabled) total.maxCachedAds(adType, totalMemoryMb()) else null,
            if (free.enabled) free.maxCachedAds(adType, freeMemoryMb()) else null,
        ).minOrNull()

    /**
     * The minimum is inclusive: a configured 1000 ms is kept as is, while 999 ms, 0 or a negative
     * value all yield 30000 ms from effectiveRecheckIntervalMs.
     */
    companion object {
        /** Minimum allowed recheck interval — anything less falls back to the default. */
        const val MIN_INTERVAL_MS: Long = 1_000L

        /** Default recheck interval (30 s). */
        const val DEFAULT_RECHECK_INTERVAL_MS: Long = 30_000L
    }
}
