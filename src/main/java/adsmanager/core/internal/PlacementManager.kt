/*
 * The placement rules of the served config. A full-screen placement may be refused because the
 * config is not ready, the placement is disabled, the player pays or is in the first session and
 * the placement excludes them, its daily cap is reached, the minimum interval since the last
 * impression has not passed, the app was not long enough in background for a back-from-background
 * placement, or memory is low. Banner placements have the enabled, paying-user and first-session
 * rules. Daily counts are kept per placement and day in shared preferences.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.PlacementState
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.utils.DateChecker
import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner

interface IPlacementManager : IConfigObserver {
    fun canShowPlacement(placementId: String, adType: AdType): AdError?
    fun canShowBanner(placementId: String): AdError?
    fun adClosed(placementId: String, adType: AdType)
    fun incrementImpressionCount(placementId: String)
    fun onStart(owner: LifecycleOwner)
    fun onStop(owner: LifecycleOwner)
    fun setMetadata(metadata: IWildAdsMetadata)
    fun getPlacementState(placementId: String, adType: AdType): PlacementState?
    fun getAllPlacementStates(): List<PlacementState>
    fun secondsToResetDailyImpressionCount(): Int
}

class PlacementManager(
    activity: Activity,
    private val memoryMonitor: IMemoryMonitor,
    private val platformWrapper: IPlatformWrapper,
    private val clock: Clock = SystemClock,
) : IPlacementManager {
    private val prefs = activity.applicationContext.getSharedPreferences("wild_ads_placements", Context.MODE_PRIVATE)

    @Volatile
    private var config: WildAdsConfig? = null

    @Volatile
    private var metadata: IWildAdsMetadata? = null

    private val lastImpressionMs = HashMap<String, Long>()
    private var backgroundSinceMs: Long? = null
    private var lastBackgroundDurationMs: Long = 0

    override fun onConfigurationChanged(config: WildAdsConfig) {
        this.config = config
    }

    override fun setMetadata(metadata: IWildAdsMetadata) {
        this.metadata = metadata
    }

    override fun onStop(owner: LifecycleOwner) {
        backgroundSinceMs = clock.nowMs()
    }

    override fun onStart(owner: LifecycleOwner) {
        lastBackgroundDurationMs = backgroundSinceMs?.let { clock.nowMs() - it } ?: 0
        backgroundSinceMs = null
    }

    override fun canShowPlacement(placementId: String, adType: AdType): AdError? {
        val config = config ?: return AdError.ConfigNotReady()
        val placement = config.getFullscreenSpecificConfig(placementId, adType)
        val payingUser = metadata?.payingUser ?: false
        return when {
            !placement.enabled -> AdError.DisabledPlacement()
            payingUser && !placement.enabledForPayingUser -> AdError.BreaksPayingUserRule()
            !placement.enabledOnFirstSession && platformWrapper.isFirstSession() -> AdError.BreaksFirstSessionRule()
            placement.maxImpressionsPerDayEnabled && dailyCount(placementId) >= placement.maxImpressionsPerDay -> AdError.DailyLimitReached()
            placement.enableTimerBetweenImpressions && insideInterval(placementId, placement.minIntervalBetweenImpressions) -> AdError.BreaksIntervalRule()
            placement.triggerWhenBackFromBackground && lastBackgroundDurationMs < placement.minTimeOnBackground * 1000L -> AdError.NotEnoughTimeInBackground()
            memoryMonitor.isMemoryLimitShowForAdTypeReached(adType) -> AdError.MemoryLimitReached()
            else -> null
        }
    }

    override fun canShowBanner(placementId: String): AdError? {
        val config = config ?: return AdError.ConfigNotReady()
        val placement = config.getSpecificBannerConfig(placementId)
        val payingUser = metadata?.payingUser ?: false
        return when {
            !placement.enabled -> AdError.DisabledPlacement()
            payingUser && !placement.enabledForPayingUser -> AdError.BreaksPayingUserRule()
            !placement.enabledOnFirstSession && platformWrapper.isFirstSession() -> AdError.BreaksFirstSessionRule()
            else -> null
        }
    }

    private fun insideInterval(placementId: String, minIntervalSeconds: Int): Boolean {
        val last = synchronized(lastImpressionMs) { lastImpressionMs[placementId] } ?: return false
        return clock.nowMs() - last < minIntervalSeconds * 1000L
    }

    /** The interval timer restarts at the close, or keeps the first close when reset is off. */
    override fun adClosed(placementId: String, adType: AdType) {
        val reset = config?.getFullscreenSpecificConfig(placementId, adType)?.shouldResetImpressionTimer ?: true
        synchronized(lastImpressionMs) {
            if (reset || lastImpressionMs[placementId] == null) lastImpressionMs[placementId] = clock.nowMs()
        }
    }

    private fun countKey(placementId: String) = "count_${DateChecker.today()}_$placementId"

    private fun dailyCount(placementId: String): Int = prefs.getInt(countKey(placementId), 0)

    @Synchronized
    override fun incrementImpressionCount(placementId: String) {
        val today = DateChecker.today()
        val editor = prefs.edit()
        // Counts of earlier days are dropped.
        prefs.all.keys.filter { it.startsWith("count_") && !it.startsWith("count_${today}_") }.forEach { editor.remove(it) }
        editor.putInt(countKey(placementId), dailyCount(placementId) + 1).apply()
    }

    override fun getPlacementState(placementId: String, adType: AdType): PlacementState? {
        val placement = config?.getFullscreenSpecificConfig(placementId, adType) ?: return null
        return PlacementState(placementId, adType, placement.maxImpressionsPerDayEnabled, placement.maxImpressionsPerDay, dailyCount(placementId))
    }

    override fun getAllPlacementStates(): List<PlacementState> {
        val config = config ?: return emptyList()
        return config.interstitialPlacementConfigs.keys.mapNotNull { getPlacementState(it, AdType.INTERSTITIAL) } +
            config.rewardedPlacementConfigs.keys.mapNotNull { getPlacementState(it, AdType.REWARDED) }
    }

    override fun secondsToResetDailyImpressionCount(): Int = DateChecker.secondsToMidnight()
}
