/*
 * Wraps the LevelPlay SDK as one of the app's mediation adapters. It initializes the SDK, creates
 * banner, interstitial and rewarded ad wrappers, and forwards consent and privacy changes to the
 * SDK. Initialization starts in initialize(), goes through ReliableExecutor into
 * internalInitialize(), applies consent, privacy metadata and the player segment, and then
 * suspends until the SDK's init listener resumes it. Every ad wrapper this class creates is
 * registered with one impression router kept in the companion object. After a successful init,
 * that router receives impressions from a single SDK-wide listener.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.PrivacyConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.ReliableExecutor
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.LevelPlayAdQualityStatus
import adsmanager.core.mediation.doNotSellAnalyticsParams
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.WildLogger

import android.app.Activity

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.unity3d.mediation.LevelPlayPrivacySettings
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.segment.LevelPlaySegment

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Creates one adapter per configuration and activity. Impression routing is shared by all
 * instances through the companion object, while the do-not-sell warning flag belongs to each
 * instance.
 */
internal class LevelPlayMediationAdapter(
    val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val activity: Activity,
    private val adsAnalytics: IAnalyticsReporter,
    private val platformWrapper: IPlatformWrapper,
    private val metadata: IWildAdsMetadata? = null,
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry,
    private val debugConsoleAvailable: Boolean = false
) : IWildMediationAdapter {

    /**
     * Null when the configuration has no LevelPlay section. initialize() rejects that case before
     * any SDK call is made.
     */
    private val levelPlayConfig = adsConfig.levelPlayConfig

    /**
     * Makes sure the do-not-sell change warning is logged at most once for each adapter instance.
     */
    private val doNotSellChangeWarned = AtomicBoolean(false)

    companion object {
        const val CHILD_DIRECTED_METADATA_KEY = "is_child_directed"
        const val DO_NOT_SELL_METADATA_KEY = "do_not_sell"
        // Shared by every adapter instance, so ads created by different adapters all receive
        // impressions from the one SDK listener.
        private val impressionRouter = LevelPlayImpressionRouter()
        private val impressionListenerRegistered = AtomicBoolean(false)

        // The impression listener is global to the SDK, so it is added only once.
        internal fun registerImpressionListener() {
            // compareAndSet lets exactly one caller through, even when threads race. The flag is
            // never cleared, so the listener stays registered for the life of the process.
            if (!impressionListenerRegistered.compareAndSet(false, true)) return
            LevelPlay.addImpressionDataListener { impression ->
                impressionRouter.route(impression)
            }
        }
    }

    override val id = MediationId.LEVEL_PLAY

    /**
     * Read once, when the adapter is constructed. The same string is passed with every analytics
     * event.
     */
    override val version: String = "IronSource-${LevelPlay.getSdkVersion()}"

    /**
     * A missing configuration fails at once and is never retried. Any other failure goes through
     * ReliableExecutor, which retries only on the two errors named below.
     */
    override suspend fun initialize() {
        val config = levelPlayConfig
        if (config == null) {
            val error = AdError.MediationNotInitialized()
            // No SDK call has been made yet, so the current time is used as the start time for
            // this failure event.
            adsAnalytics.mediationInitializationFail(id.toString(), version, System.currentTimeMillis(), error)
            telemetry.reportError(
                TelemetryErrorCode.LEVELPLAY_CONFIG_MISSING,
                "LevelPlayConfig not found in WildAdsConfig"
            )
            throw error
        }

        ReliableExecutor.execute(
            operationName = "Mediation",
            block = { internalInitialize() },
            retryCondition = { error, _ ->
                (error is AdError.FailedToInitializeMediation) || (error is AdError.MemoryLimitReached)
            }
        )
    }

    suspend fun internalInitialize() {
        // ReliableExecutor runs this function again on every retry, so memory is checked again
        // before each attempt.
        if (memoryMonitor.isMemoryLimitInitReached()) {
            val error = AdError.MemoryLimitReached()
            adsAnalytics.mediationInitializationFail(id.toString(), version, System.currentTimeMillis(), error)
            throw error
        }

        // Suspends until one of the init listener callbacks resumes the coroutine. Cancelling the
        // coroutine does not stop the SDK's init.
        suspendCancellableCoroutine { continuation ->
            if (debugConsoleAvailable) {
                LevelPlay.setMetaData("is_test_suite", "enable")
            }
            // Adapter debugging is off when the configuration has no LevelPlay section.
            LevelPlay.setAdaptersDebug(levelPlayConfig?.enabledDebugAdNetworks ?: false)

            // Consent, child-directed, do-not-sell and segment settings are all applied before
            // LevelPlay.init, so they are already in place when the SDK starts. Do-not-sell is
            // bound at that moment (see warnIfDoNotSellChanged).
            LevelPlay.setConsent(ConsentManager.userConsent)

            applyChildDirected()
            applyDoNotSell()
            applyPlayerSegment()

            val initRequest = LevelPlayInitRequest.Builder(levelPlayConfig?.appKey ?: "")
                .withUserId(platformWrapper.getFirstInstallId())
                .build()

            adsAnalytics.mediationInitializationStart(id.toString(), version)
            // Taken after the start event and used as the start time in both the success and
            // failure events.
            val startTime = System.currentTimeMillis()

            LevelPlay.init(activity, initRequest, object : LevelPlayInitListener {
                override fun onInitFailed(error: LevelPlayInitError) {
                    // If the coroutine was cancelled or already resumed, the callback does
                    // nothing. This prevents a double resume, which would throw.
                    if (continuation.isActive) {
                        adsAnalytics.mediationInitializationFail(
                            id.toString(),
                            version, startTime,
                            AdError.FailedToInitializeMediation(error.errorMessage)
                        )
                        continuation.resumeWithException(
                            AdError.FailedToInitializeMediation(error.errorMessage)
                        )
                    }
                }

                override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                    // Recorded even when the coroutine is no longer active, because the SDK did
                    // finish initializing.
                    recordAdQualityStatus(configuration)
                    if (continuation.isActive) {
                        // The impression listener is attached only after a successful init, and
                        // only when revenue callbacks are enabled in the configuration.
                        if (adsConfig.impressionTriggerConfig.useRevenueCallback) {
                            registerImpressionListener()
                        }
                        adsAnalytics.mediationInitializationSuccess(
                            id.toString(), version, startTime,
                            doNotSellAnalyticsParams(adsConfig.privacyConfig)
                        )
                        continuation.resume(Unit)
                    }
                }
            })
        }
    }

    override fun createBannerAd(): IWildBannerAd? {
        // Only the first banner unit configuration is used. The result is null when there is no
        // configuration, no banner unit, or a null ad unit id.
        return levelPlayConfig?.bannerAdUnitsConfigs?.firstOrNull()?.adUnitId?.let { adUnitId ->
            val ad = LevelPlayBannerAdapter(
                adUnitId, activity,
                adsConfig.impressionTriggerConfig
            )
            // The banner is tracked directly, because trackForImpressions accepts only full-screen
            // adapters.
            impressionRouter.track(ad)
            ad
        }
    }

    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd {
        // Builds a default AdUnitConfig from the bare id, instead of looking the id up in the
        // configured units.
        return LevelPlayInterstitialAdapter(
            adUnitConfig = AdUnitConfig(adUnitId),
            ad = LevelPlayInterstitialAd(adUnitId),
            activity = activity,
            impressionTriggerConfig = adsConfig.impressionTriggerConfig
        ).trackForImpressions()
    }

    override fun createInterstitialAds(): MutableList<IWildFullScreenAd> {
        // Disabled units are skipped. Without a LevelPlay configuration the result is an empty
        // list, not null.
        return levelPlayConfig?.interstitialAdUnitsConfigs
            ?.filter { it.isEnabled }
            ?.map {
                LevelPlayInterstitialAdapter(
                    adUnitConfig = it,
                    ad = LevelPlayInterstitialAd(it.adUnitId),
                    activity = activity,
                    impressionTriggerConfig = adsConfig.impressionTriggerConfig
                ).trackForImpressions()
            }?.toMutableList() ?: mutableListOf()
    }

    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd {
        return LevelPlayRewardedAdapter(
            adUnitConfig = AdUnitConfig(adUnitId),
            ad = LevelPlayRewardedAd(adUnitId),
            activity = activity,
            impressionTriggerConfig = adsConfig.impressionTriggerConfig
        ).trackForImpressions()
    }

    override fun createRewardedAds(): MutableList<IWildFullScreenAd> {
        return levelPlayConfig?.rewardedAdUnitsConfigs
            ?.filter { it.isEnabled }
            ?.map {
                LevelPlayRewardedAdapter(
                    adUnitConfig = it,
                    ad = LevelPlayRewardedAd(it.adUnitId),
                    activity = activity,
                    impressionTriggerConfig = adsConfig.impressionTriggerConfig
                ).trackForImpressions()
            }?.toMutableList() ?: mutableListOf()
    }

    /**
     * Registers the wrapper with the shared router and returns it unchanged, so the call can be
     * chained onto the constructor.
     */
    private fun <T : LevelPlayFullScreenAdAdapter> T.trackForImpressions(): T {
        impressionRouter.track(this)
        return this
    }

    internal fun applyChildDirected() {
        val childDirected = ConsentManager.childDirected
        // The metadata is always sent, with false when the value is unknown. COPPA is set only
        // when the value is known.
        LevelPlay.setMetaData(CHILD_DIRECTED_METADATA_KEY, (childDirected ?: false).toString())
        if (childDirected != null) {
            LevelPlayPrivacySettings.setCOPPA(childDirected)
            WildLogger.log("[Mediation] child_directed applied value=$childDirected", LogLevel.INFO)
        }
    }

    internal fun applyDoNotSell() {
        // When doNotSell is null, nothing is sent and the SDK keeps its own default.
        val value = adsConfig.privacyConfig.doNotSell ?: return
        LevelPlay.setMetaData(DO_NOT_SELL_METADATA_KEY, value.toString())
        WildLogger.log("[Mediation] $DO_NOT_SELL_METADATA_KEY applied value=$value", LogLevel.INFO)
    }

    internal fun recordAdQualityStatus(configuration: LevelPlayConfiguration) {
        LevelPlayAdQualityStatus.shared.recordLevelPlayInitialized(configuration.isAdQualityEnabled)
    }

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        warnIfDoNotSellChanged(newConfig.privacyConfig)
    }

    internal fun warnIfDoNotSellChanged(new: PrivacyConfig) {
        // Compares against the configuration given at construction, not the last one seen. For
        // example, if null changes to true, a warning is logged; a later change to false is silent
        // because the flag is already set.
        if (new.doNotSell == adsConfig.privacyConfig.doNotSell) return
        if (!doNotSellChangeWarned.compareAndSet(false, true)) return
        WildLogger.log(
            "[Config] $DO_NOT_SELL_METADATA_KEY changed but LevelPlay binds it at initialization; " +
                "it takes effect on the next session value=${new.doNotSell}",
            LogLevel.WARNING
        )
    }

    override fun onConsentChanged() {
        // Unlike do-not-sell, consent is pushed to the SDK again each time it changes.
        LevelPlay.setConsent(ConsentManager.userConsent)
    }

    private fun applyPlayerSegment() {
        // Without metadata, setSegment is never called.
        LevelPlay.setSegment(buildPlayerSegment() ?: return)
    }

    internal fun buildPlayerSegment(): LevelPlaySegment? {
        val metadata = metadata ?: return null
        val segment = LevelPlaySegment()
        segment.setPaying(metadata.payingUser)
        if (metadata.iapTotalSpendUSDCents > 0) {
            // Converts cents to dollars, so 1299 becomes 12.99. Zero or negative totals are left
            // unset.
            segment.setIapTotal(metadata.iapTotalSpendUSDCents / 100.0)
        }
        // The creation date is passed as its time value and is set only when it exists.
        metadata.playerCreationDate?.let { segment.setUserCreationDate(it.time) }
        // A null or empty segment name is skipped rather than sent.
        metadata.segmentName
            ?.takeIf { it.isNotEmpty() }
            ?.let { segment.setSegmentName(it) }
        // Each custom entry is copied as is, in the order the map is iterated.
        metadata.playerSegment.forEach { (key, value) ->
            segment.setCustom(key, value)
        }
        return segment
    }
}
