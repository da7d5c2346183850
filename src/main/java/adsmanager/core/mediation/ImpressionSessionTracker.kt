package adsmanager.core.mediation

import adsmanager.core.api.AdType
import adsmanager.core.configuration.CostAdjustedConfig
import adsmanager.core.mediation.strategies.AdStrategy
import adsmanager.core.mediation.strategies.BannerBasis

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import java.util.Collections
import java.util.WeakHashMap

/**
 * Session-wide impression facts: the last full-screen impression, per-type view counts, the time
 * spent in the app since then, and the banner's recent revenue, which the cost-adjusted strategies
 * use as the basis of what a full-screen ad displaces. Observes the process lifecycle to count
 * in-app time only.
 */
object ImpressionSessionTracker : DefaultLifecycleObserver {
    /** Why banners are paused. */
    enum class BannerPause { FULL_SCREEN_AD }

    private class RevenueEntry(val atMs: Long, val revenue: Double)

    private val lock = Any()
    private val views = mutableMapOf<AdType, Int>()
    private val visibleBanners: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())
    private val bannerEntries = ArrayDeque<RevenueEntry>()
    private var basisConfig = CostAdjustedConfig()
    private var foregroundSinceMs: Long? = null
    private var inAppMsBeforeForeground = 0L
    private var inAppMsAtLastImpression: Long? = null
    private var lastBannerLoadedAtMs: Long? = null
    private var lastBannerImpressionAtMs: Long? = null

    @Volatile var lastImpressionTimestamp: Long? = null
        private set
    @Volatile var lastImpressionAdType: AdType? = null
        private set
    @Volatile var lastImpressionStrategy: AdStrategy? = null
        private set
    @Volatile var bannerImpressionCount: Int = 0
        private set

    private fun now() = System.currentTimeMillis()

    private fun inAppMs(): Long = synchronized(lock) {
        inAppMsBeforeForeground + (foregroundSinceMs?.let { now() - it } ?: 0L)
    }

    override fun onStart(owner: LifecycleOwner) {
        synchronized(lock) { if (foregroundSinceMs == null) foregroundSinceMs = now() }
    }

    override fun onStop(owner: LifecycleOwner) {
        synchronized(lock) {
            foregroundSinceMs?.let { inAppMsBeforeForeground += now() - it }
            foregroundSinceMs = null
        }
    }

    fun recordImpression(timestamp: Long, adType: AdType, strategy: AdStrategy) {
        lastImpressionTimestamp = timestamp
        lastImpressionAdType = adType
        lastImpressionStrategy = strategy
        inAppMsAtLastImpression = inAppMs()
    }

    /** In-app time since the last full-screen impression; null before the first. */
    fun inAppMillisecondsSinceLastImpression(): Long? = inAppMsAtLastImpression?.let { inAppMs() - it }

    fun countSessionView(adType: AdType) {
        synchronized(lock) { views[adType] = (views[adType] ?: 0) + 1 }
    }

    fun sessionViews(adType: AdType): Int = synchronized(lock) { views[adType] ?: 0 }

    // ---- banner basis ----

    fun configureBannerBasis(config: CostAdjustedConfig) {
        synchronized(lock) { basisConfig = config }
    }

    fun setBannerVisible(banner: Any, visible: Boolean) {
        synchronized(lock) { if (visible) visibleBanners += banner else visibleBanners -= banner }
    }

    // Nothing reads the pauses, so none is kept.
    fun setBannerPaused(reason: BannerPause, paused: Boolean) = Unit

    fun recordBannerLoaded() {
        lastBannerLoadedAtMs = now()
    }

    fun recordBannerImpression() {
        bannerImpressionCount++
        lastBannerImpressionAtMs = now()
    }

    fun recordBannerRevenue(revenue: Double) {
        synchronized(lock) {
            bannerEntries.addLast(RevenueEntry(now(), revenue))
            while (bannerEntries.size > basisConfig.bannerBufferSize.coerceAtLeast(1)) bannerEntries.removeFirst()
        }
    }

    /** Revenues of the banner impressions still inside the buffer's time to live, oldest first. */
    fun bannerRevenues(): List<Double> = synchronized(lock) { liveEntries().map { it.revenue } }

    private fun liveEntries(): List<RevenueEntry> {
        val ttlMs = (basisConfig.bannerBufferEntryTtlSeconds * 1000).toLong()
        val now = now()
        return bannerEntries.filter { now - it.atMs <= ttlMs }
    }

    fun secondsSinceLastBanner(): Double? = lastBannerImpressionAtMs?.let { (now() - it) / 1000.0 }

    /**
     * The banner's earning rate: the buffered revenues over the time they cover (from the oldest
     * entry to now, kept within the configured floor and ceiling). Usable while a banner is on
     * screen, or one loaded within the load grace, and the buffer is not empty.
     */
    fun bannerBasis(): BannerBasis = synchronized(lock) {
        val entries = liveEntries()
        val config = basisConfig
        val sinceLoad = lastBannerLoadedAtMs?.let { (now() - it) / 1000.0 }
        val shown = visibleBanners.isNotEmpty() || (sinceLoad != null && sinceLoad <= config.bannerLoadGraceSeconds)
        if (entries.isEmpty() || !shown) return BannerBasis(usable = false, revenuePerSecond = 0.0)
        val covered = ((now() - entries.first().atMs) / 1000.0)
            .coerceIn(config.bannerDurationFloorSeconds, config.bannerDurationCeilSeconds)
        BannerBasis(usable = true, revenuePerSecond = entries.sumOf { it.revenue } / covered)
    }
}
