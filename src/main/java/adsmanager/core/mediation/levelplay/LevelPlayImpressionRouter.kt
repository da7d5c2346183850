/*
 * Decides which adapter receives each LevelPlay impression report. Banner reports go to the single
 * tracked banner adapter. Every other report goes to the first tracked full-screen adapter whose
 * isBeingShown is true, and only after its format and ad unit have been checked. Adapters must be
 * registered through track before their impressions arrive. Delivery is posted through
 * delayedRunner, so route returns before onPaidImpression runs.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner
import adsmanager.core.utils.WildLogger
import com.unity3d.mediation.impression.LevelPlayImpressionData
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Routes LevelPlay impression callbacks to the correct adapter.
 *
 * Banner impressions go to the tracked banner adapter; other impressions go to the full-screen
 * adapter that is currently being shown. Dispatch to the adapter goes through [delayedRunner].
 */
class LevelPlayImpressionRouter(
    private val delayedRunner: DelayedRunner = MainThreadDelayedRunner,
) {

    // Weak references only, so tracking does not keep adapters alive.
    private val tracked = CopyOnWriteArrayList<WeakReference<LevelPlayFullScreenAdAdapter>>()
    /**
     * Holds one slot only, so a later banner track call drops the earlier banner.
     */
    private var trackedBanner: WeakReference<LevelPlayBannerAdapter>? = null

    fun track(adapter: LevelPlayFullScreenAdAdapter) {
        // Cleared references are pruned on every add so the list does not fill with dead entries.
        // Duplicates are not checked, so tracking one adapter twice adds two entries.
        tracked.removeIf { it.get() == null }
        tracked.add(WeakReference(adapter))
    }

    /** Track (replace) the single LevelPlay banner adapter. */
    fun track(adapter: LevelPlayBannerAdapter) {
        trackedBanner = WeakReference(adapter)
    }

    /**
     * Attempts to attribute this LevelPlay impression.
     * @return true if it was forwarded to an adapter; false if it has no revenue, no matching
     *         adapter was found, or the format or ad unit did not match.
     */
    fun route(data: LevelPlayImpressionData): Boolean {
        // A report whose revenue is missing carries no impression value, so it is never routed.
        if (data.revenue == null) return false

        // A banner report is not tied to a full-screen show, so it is routed away from the
        // full-screen lookup below.
        if (isBanner(data.adFormat)) return routeToBanner(data)

        // The full-screen adapter currently being shown receives the impression.
        val currentAdapter = tracked
            .mapNotNull { it.get() }
            .firstOrNull { it.isBeingShown }

        // If no full-screen adapter is showing, the impression is dropped rather than held for
        // later.
        if (currentAdapter == null) {
            return false
        }

        // An INTERSTITIAL adapter given the format "Rewarded_Video" fails here, so a reward report
        // is never credited to an interstitial.
        if (!formatMatches(currentAdapter.adType, data.adFormat)) {
            return false
        }

        // Ad-unit guard: if the report names a unit, it must match. A blank/absent id is treated as
        // "no opinion".
        if (!adUnitMatches(currentAdapter.adUnitConfig.adUnitId, data.mediationAdUnitId)) {
            WildLogger.log(
                "[Mediation] levelplay impression rejected ad_type=${currentAdapter.adType} reason=ad_unit_mismatch",
                LogLevel.WARNING,
            )
            return false
        }

        WildLogger.log("[Mediation] levelplay impression routed ad_type=${currentAdapter.adType}", LogLevel.DEBUG)
        // The lambda holds a strong reference to currentAdapter until it runs, even though the
        // list holds only weak ones.
        delayedRunner.post {
            currentAdapter.onPaidImpression(data)
        }
        return true
    }

    /**
     * The check ignores case and looks for a substring, so "BANNER" and "banner_ad" both match,
     * while a null format never matches.
     */
    private fun isBanner(adFormat: String?): Boolean =
        adFormat?.lowercase()?.contains("banner") == true

    private fun routeToBanner(data: LevelPlayImpressionData): Boolean {
        val adapter = trackedBanner?.get()
        if (adapter == null) {
            return false
        }
        // A banner needs no isBeingShown check; only a live reference and a matching ad unit are
        // required.
        if (!adUnitMatches(adapter.adUnitId, data.mediationAdUnitId)) {
            WildLogger.log(
                "[Mediation] levelplay impression rejected ad_type=BANNER reason=ad_unit_mismatch",
                LogLevel.WARNING,
            )
            return false
        }
        WildLogger.log("[Mediation] levelplay impression routed ad_type=BANNER", LogLevel.DEBUG)
        delayedRunner.post { adapter.onPaidImpression(data) }
        return true
    }

    /** A blank/absent report id matches (no opinion); otherwise it must equal the adapter's unit. */
    private fun adUnitMatches(expected: String?, reported: String?): Boolean =
        reported.isNullOrBlank() || reported == expected

    /** Empty adFormat is treated as no opinion; otherwise it must agree with the adapter type. */
    private fun formatMatches(adType: AdType, adFormat: String?): Boolean {
        // For example, REWARDED with "Rewarded_Video" lowercases to "rewarded_video", which
        // contains "reward" and so matches. Any AdType other than the two below matches only when
        // the format is blank.
        if (adFormat.isNullOrBlank()) return true
        val format = adFormat.lowercase()
        return when (adType) {
            AdType.INTERSTITIAL -> format.contains("interstitial")
            AdType.REWARDED -> format.contains("reward")
            else -> false
        }
    }
}
