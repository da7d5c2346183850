/*
 * Extension functions on WildlifeAdsManager that let debug tooling read SDK state and trigger test
 * behaviours. Most accessors check `initialized` first and return a fallback (empty list, null,
 * "—" or false) without touching mediation or the bid floor calculator. Some actions call straight
 * into the config controller, ConsentManager or mediation without that check. debugSnapshot
 * gathers the config controller, mediation, SdkDebugHooks and consent into one SdkDebugState.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.PlacementState
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.BidFloorDebugSnapshot
import adsmanager.core.internal.LoadTimelineRecorder
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.AdUnitLoadStateSnapshot
import adsmanager.core.mediation.CacheLimitDebugSnapshot
import adsmanager.core.mediation.WildAdInfo

// ── Debug / Inspection Surface: Kotlin extensions that expose read-only inspection helpers plus SDK debug hooks. ──

internal fun WildlifeAdsManager.getWildAdInfoForAd(
    adUnitId: String,
    adType: AdType,
): WildAdInfo? = mediation.getSpecificAdInfo(adUnitId, adType)

/**
 * The annotation declares these errors for Java callers; they come from the mediation load calls
 * and are not caught here, and no initialized check runs first.
 */
@Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
internal fun WildlifeAdsManager.debugLoadAdUnit(adUnitId: String, adType: AdType) {
    // Only interstitial and rewarded units have a load path here; any other AdType does nothing
    // and raises no error.
    when (adType) {
        AdType.INTERSTITIAL -> mediation.loadInterstitialAdUnit(adUnitId)
        AdType.REWARDED -> mediation.loadRewardedAdUnit(adUnitId)
        else -> Unit
    }
}

internal fun WildlifeAdsManager.debugSimulateExpiredReload(
    adUnitId: String,
    adType: AdType,
    fails: Boolean = false,
): Boolean {
    // An uninitialized manager returns false before mediation is reached, so false means either
    // not initialized or whatever mediation reports.
    if (!initialized) return false

    // With fails set to true, the simulated reload is asked to fail instead of succeed.
    return mediation.simulateExpiredReload(adUnitId, adType, fails)
}

/**
 * afterMs is passed to mediation unchanged, and the result applies only to the next rewarded show.
 */
internal fun WildlifeAdsManager.debugSimulateCreativeCloseOnNextRewarded(afterMs: Long): Boolean {
    if (!initialized) return false

    return mediation.simulateCreativeCloseOnNextRewarded(afterMs)
}

/**
 * Launches the mediation's creative check dashboard. Returns false if the SDK isn't initialized.
 */
internal fun WildlifeAdsManager.debugLaunchCreativeCheckDashboard(): Boolean {
    if (!initialized) return false

    return mediation.launchCreativeCheckDashboard()
}

/**
 * This suspends and must run in a coroutine, and it fetches even when the manager is not
 * initialized.
 */
internal suspend fun WildlifeAdsManager.refreshConfigFromManager(): WildAdsConfig =
    configController.fetchFreshConfig()

// ── Debug snapshot accessors ────────────────────────────────────────────────────────────────────────────────────────

internal fun WildlifeAdsManager.getAllPlacementStates(): List<PlacementState> =
    if (!initialized) emptyList() else placementManager.getAllPlacementStates() ?: emptyList()

internal fun WildlifeAdsManager.getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> =
    if (!initialized) emptyList() else mediation.getLoadStateSnapshots()

/**
 * "—" is the same placeholder getMediationLabel and debugSnapshot use when there is no value yet.
 */
internal fun WildlifeAdsManager.getLoadBehavior(): String =
    if (!initialized) "—" else mediation.getLoadBehavior()

internal fun WildlifeAdsManager.getMediationLabel(): String =
    if (!initialized) "—" else mediation.mediationId.toString()

internal fun WildlifeAdsManager.getBidFloorDebugSnapshot(): BidFloorDebugSnapshot? =
    if (!initialized) null else bidFloorCalculator.getDebugSnapshot()

internal fun WildlifeAdsManager.getCacheLimitDebugSnapshots(): List<CacheLimitDebugSnapshot> =
    if (!initialized) emptyList() else mediation.getCacheLimitDebugSnapshots()

internal fun WildlifeAdsManager.getBannerBidFloorDebugSnapshot(): BannerBidFloorDebugSnapshot? =
    if (!initialized) null else mediation.bannerBidFloorDebugSnapshot

internal fun WildlifeAdsManager.getBannerAdjustedDebugSnapshot(): BannerAdjustedDebugSnapshot? =
    if (!initialized) null else mediation.bannerAdjustedDebugSnapshot

internal fun WildlifeAdsManager.getLoadTimeline(): List<LoadTimelineRecorder.Entry> =
    if (!initialized) emptyList() else mediation.loadTimeline

/**
 * interstitialReady and rewardedCached use &&, so mediation is only asked once initialized.
 * mediationId falls back to "—" when adsConfig or its mediation is null.
 */
internal fun WildlifeAdsManager.debugSnapshot(): SdkDebugState = SdkDebugState(
    isInitialized = initialized,
    isInitializing = isInitializing.value,
    configSource = configController.currentSource.value,
    isDegraded = configController.isDegraded,
    ageMs = configController.getConfigAgeMs(),
    isShowingAd = mediation.isShowingFullScreenAd(),
    playerId = configController.playerId,
    mediationId = adsConfig?.mediation?.toString() ?: "—",
    interstitialReady = initialized && mediation.isInterstitialAdReady(),
    rewardedCached = initialized && mediation.isRewardedAdCached(),
    forceConfigError = SdkDebugHooks.forceConfigError,
    forceMediationError = SdkDebugHooks.forceMediationError,
    consent = ConsentManager.userConsent,
)

// ── Debug actions ───────────────────────────────────────────────────────────────────────────────────────────────────

internal fun WildlifeAdsManager.debugClearUserConsent() {
    // Consent is cleared before mediation is notified, so onConsentChanged runs after the stored
    // consent is gone.
    ConsentManager.clear()
    mediation.onConsentChanged()
}

/**
 * Null means not initialized, which keeps that case apart from a guard that is closed.
 */
internal fun WildlifeAdsManager.debugIsStoreReviewGuardOpen(): Boolean? =
    if (!initialized) null else mediation.isStoreReviewGuardOpen()

internal fun WildlifeAdsManager.debugRearmStoreReviewGuard() {
    // This is a silent no-op until the manager is initialized.
    if (!initialized) return
    mediation.rearmStoreReviewGuard()
}

internal fun WildlifeAdsManager.debugForceDegraded() {
    // This has no initialized check and calls the config controller directly.
    configController.enterDegradedStateForDebug()
}

internal fun WildlifeAdsManager.debugTriggerRecovery() {
    // Recovery is left to maybeRecover, which decides on its own whether to leave the degraded
    // state.
    configController.maybeRecover()
}
