/*
 * Keeps a pool of full-screen ads of one ad type loaded and picks the best ready one to show. A
 * coordinator decides when each unit loads: NeftaLoadCoordinator when a NeftaPlan is given,
 * HybridLoadCoordinator otherwise. It calls back into loadAdWithAnalytics, which applies the bid
 * floor and ceiling, runs the load and reports the attempt. The controller listens to every ad for
 * display, close, expiry and creative-block events and turns them into new triggers. It also
 * observes the app lifecycle to pause and resume loading, and isStopped and cachingOpened, shared
 * with the coordinator callbacks, gate the triggers.
 */
package adsmanager.core.mediation

import adsmanager.core.analytics.AnalyticsSummedAd
import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.CacheResult
import adsmanager.core.internal.Clock
import adsmanager.core.internal.EcpmMultiplierCalculator
import adsmanager.core.internal.IBidCeilingCalculator
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IEcpmMultiplierCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.LoadEvent
import adsmanager.core.internal.LoadEventListener
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.internal.SystemClock
import adsmanager.core.mediation.nefta.NeftaFloorSource
import adsmanager.core.mediation.nefta.NeftaInsightResult
import adsmanager.core.mediation.nefta.NeftaLoadCoordinator
import adsmanager.core.mediation.nefta.NeftaPlan
import adsmanager.core.mediation.nefta.NeftaTrack
import adsmanager.core.mediation.strategies.StoreReviewGuard
import adsmanager.core.utils.AdResult
import adsmanager.core.utils.WildLogger

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Each instance becomes the listener of every ad in its list, so callbacks from those ads always
 * route here. adsConfig can be replaced later through onConfigurationChanged, while cacheConfig
 * keeps the value it had at construction.
 */
@Suppress("LongParameterList")
internal class WildFullScreenAdCacheController(
    ads: List<IWildFullScreenAd>,
    private val bidFloorCalculator: IBidFloorCalculator,
    private val bidCeilingCalculator: IBidCeilingCalculator,
    private val adType: AdType,
    adsConfig: WildAdsConfig,
    private val mediationId: MediationId,
    private val analytics: IAnalyticsReporter,
    private val memoryMonitor: IMemoryMonitor,
    private val adsDelegate: IAdsDelegate?,
    private val lifecycleOwner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val clock: Clock = SystemClock,
    internal val cacheConfig: CacheConfig =
        adsConfig.effectiveCacheConfig(),
    private val loadEventListener: LoadEventListener =
        LoadEventListener.NONE,
    private val ecpmMultiplierCalculator: IEcpmMultiplierCalculator =
        EcpmMultiplierCalculator(),
    private val storeReviewGuard: StoreReviewGuard? = null,
    neftaPlan: NeftaPlan? = null,
    private val onAdCached: () -> Unit = {},
) : IWildFullScreenAdListener,
    DefaultLifecycleObserver {

    // Volatile so that a replacement from onConfigurationChanged is seen by loads running in
    // coroutines, which read the bid-floor and high-value settings from it.
    @Volatile
    private var adsConfig: WildAdsConfig = adsConfig

    // Copy-on-write, so the coordinator, which receives this same list, can iterate it while
    // addToAdsList appends. Each pass over it sees a fixed snapshot, and an ad added during a
    // filter or map is not seen by that pass.
    internal val ads: MutableList<IWildFullScreenAd> =
        CopyOnWriteArrayList(ads)

    // Main-dispatcher scope for lifecycle registration and delegate calls; the SupervisorJob keeps
    // one failed launch from cancelling the others.
    private val uiScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // True between onStop and the next onStart. Read by both callback sets through
    // isControllerStopped, and by startCache and onConfigurationChanged.
    internal val isStopped = AtomicBoolean(false)
    /** Set once caching has been started; gates reloads when the app returns to the foreground. */
    private val cachingOpened = AtomicBoolean(false)

    // Read once on first use and reused for every cache-limit calculation, unlike free memory,
    // which is queried each time.
    private val totalMemoryMb: Long by lazy {
        memoryMonitor.getDeviceRoundedMemoryMB()
    }

    // Must stay below ads because property initializers run in declaration order. The coordinator
    // receives this.ads itself, sharing the same list that addToAdsList later appends to.
    private val coordinator: CacheCoordinator = if (
        neftaPlan != null
    ) {
        // Nefta path: the track, floor source and floor for each attempt come from the plan and
        // reach loadAdWithAnalytics through neftaCallbacks.
        NeftaLoadCoordinator(
            ads = this.ads,
            adType = adType,
            plan = neftaPlan,
            scope = scope,
            callbacks = neftaCallbacks(),
            loadEventListener = loadEventListener,
            clock = clock,
        )
    } else {
        // Hybrid path: serial and parallel load counts come from cacheConfig, the same values that
        // loadBehaviorLabel prints.
        HybridLoadCoordinator(
            ads = this.ads,
            config = cacheConfig,
            scope = scope,
            callbacks = hybridCallbacks(),
            listener = loadEventListener,
            clock = clock,
        )
    }

    init {
        // Lifecycle observers must be added on the main thread, so registration is posted. If the
        // owner is already started, onStart is delivered as soon as the observer is added.
        uiScope.launch {
            lifecycleOwner.lifecycle.addObserver(this@WildFullScreenAdCacheController)
        }
        // Listeners are set before any trigger below, so that events from the very first load
        // already reach this controller.
        this.ads.forEach { it.setListener(this) }
        // Uses the constructor argument, which equals the adsConfig property at this point. With
        // auto caching off, cachingOpened stays false until startCache or onConfigurationChanged
        // sets it, so onStart does not reload.
        if (
            adsConfig.effectiveCacheConfig().autoCacheVideoAds
        ) {
            // Set before the trigger so that an onStart arriving from the posted observer
            // registration also resumes loading.
            cachingOpened.set(true)
            coordinator.onTrigger(LoadTrigger.INITIALIZATION)
        }
    }

    /** Stamps the ecpm multipliers for the given ad onto a cache request. */
    private fun CacheRequest.stampMultipliers(adInfo: WildAdInfo?) {
        val multipliers = ecpmMultiplierCalculator.multipliersFor(adInfo)
        creativeMultiplier = multipliers.creative
        adNetMultiplier = multipliers.adNet
        ecpmMultiplier = multipliers.ecpm
    }

    /** Summed ads with their current ecpm multipliers. */
    internal fun summedAds(): List<AnalyticsSummedAd> = ads.map {
        // Pairs each ad with the ecpm multiplier for its current adInfo, computed at call time, so
        // repeated calls reflect newly loaded ads.
        AnalyticsSummedAd(it, ecpmMultiplierCalculator.ecpmMultiplier(it.adInfo))
    }

    // Delegates entirely to whichever coordinator was chosen at construction.
    val loadStateSnapshots: List<AdUnitLoadStateSnapshot> get() =
        coordinator.snapshots()

    val cacheLimitDebugSnapshot: CacheLimitDebugSnapshot get() {
        // Free memory is sampled once and fed to both maxCachedAds and the snapshot, so the
        // reported limit and the free-memory figure agree.
        val free = memoryMonitor.getDeviceFreeMemoryMB()
        return CacheLimitDebugSnapshot(
            adType = adType,
            enabled = cacheConfig.memoryLimits.total.enabled ||
                cacheConfig.memoryLimits.free.enabled,
            maxCachedAds = cacheConfig.memoryLimits.maxCachedAds(
                adType,
                totalMemoryMb = { totalMemoryMb },
                freeMemoryMb = { free },
            ),
            deviceFreeMemoryMB = free,
            recheckIntervalMs = cacheConfig.memoryLimits.effectiveRecheckIntervalMs(),
        )
    }

    // Built only from cacheConfig: for example, serialInitialLoadCount 2 and maxParallelLoads 3
    // give "HYBRID M2/N3".
    fun loadBehaviorLabel(): String {
        return "HYBRID M${cacheConfig.serialInitialLoadCount}" +
            "/N${cacheConfig.maxParallelLoads}"
    }

    override fun onStop(owner: LifecycleOwner) {
        // Marks the controller stopped before telling the coordinator, so callbacks that check
        // isControllerStopped during the coordinator's stop already see true.
        isStopped.set(true)
        coordinator.onStop()
    }

    override fun onStart(owner: LifecycleOwner) {
        isStopped.set(false)
        // Returning to the foreground reloads only once caching has been opened; with auto caching
        // off and no startCache, nothing is triggered here.
        if (!cachingOpened.get()) return
        coordinator.onTrigger(LoadTrigger.APP_FOREGROUND)
    }

    // One entry per ad in list order, so a unit added twice appears twice.
    val adUnitIds: List<String> get() = ads.map { it.adUnitConfig.adUnitId }

    fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
        // The new config opens caching only when auto caching is on and the app is not stopped.
        // Turning auto caching off does not reset cachingOpened.
        if (adsConfig.effectiveCacheConfig().autoCacheVideoAds &&
            !isStopped.get()
        ) {
            cachingOpened.set(true)
            coordinator.onTrigger(LoadTrigger.CONFIG_CHANGE)
        }
    }

    // The listener is attached before the coordinator learns of the unit, so a load it starts
    // right away reports back here.
    fun addToAdsList(ad: IWildFullScreenAd) {
        ads.add(ad)
        ad.setListener(this)
        coordinator.onUnitRegistered(ad)
    }

    fun startCache(
        trigger: LoadTrigger = LoadTrigger.EXPLICIT,
    ) {
        // A call while stopped is dropped entirely and does not open caching, so the next onStart
        // will not load unless caching was opened earlier.
        if (isStopped.get()) return
        cachingOpened.set(true)
        coordinator.onTrigger(trigger)
    }

    private fun warnOnEmptyPriceBand(
        bidCeiling: Double?,
        bidFloor: Double?,
        adUnitId: String,
    ) {
        // Warns only when the ceiling is positive and not above the floor, with a missing floor
        // counting as 0. For example, a ceiling of 2.0 with a floor of 2.0 or 3.0 warns, while a
        // ceiling of 2.0 with no floor does not. A null, zero or negative ceiling never warns.
        if (bidCeiling != null &&
            !(bidCeiling <= 0.0) &&
            !(bidCeiling > (bidFloor ?: 0.0))
        ) {
            WildLogger.log(
                "[Load] bid ceiling is at or below the bid floor, so the price band is empty " +
                    "ad_type=$adType ad_unit=$adUnitId",
                LogLevel.WARNING,
            )
        }
    }

    // Runs one load attempt for a unit and turns it into a LoadOutcome for the coordinator. It
    // chooses the floor, applies floor and ceiling to the ad, opens a CacheRequest with
    // analytics.cacheStart and awaits ad.load(). It then fills in the same request and reports
    // cacheSuccess or cacheFail. The Nefta parameters stay null on the hybrid path.
    private suspend fun loadAdWithAnalytics(
        ad: IWildFullScreenAd,
        trigger: LoadTrigger,
        unitRetryCount: Int,
        floorRetryCount: Int? = null,
        unitAttemptSeq: Int,
        backoffDelayMs: Long,
        phasedMode: Boolean? = null,
        unitChainStartedAtMs: Long,
        neftaTrack: NeftaTrack? = null,
        neftaFloorSource: NeftaFloorSource? = null,
        neftaFloor: Double? = null,
        neftaInsightResult: NeftaInsightResult? = null,
        neftaInsightLatencyMs: Long? = null,
    ): LoadOutcome {
        // A missing floor retry count, as on Nefta tracks other than FALLBACK, counts as 0 for the
        // calculator, while the request still records null.
        val floorRetry = floorRetryCount ?: 0
        // Floor per Nefta track: outside Nefta and on FALLBACK the local calculation is used,
        // BACKFILL has no floor, otherwise the Nefta floor is applied as is.
        val (bidFloor, bidFloorParams, ecpmBase) = when {
            // Hybrid path: local calculation using the coordinator's floor retry count.
            neftaTrack == null -> calculateAndSetBidFloor(ad, floorRetry)
            neftaTrack == NeftaTrack.BACKFILL -> {
                // BACKFILL clears any provider floor and reports no floor params or ecpm base.
                ad.providerBidFloor = null
                Triple(null, null, null)
            }
            neftaFloorSource == NeftaFloorSource.FALLBACK -> {
                // FALLBACK clears providerBidFloor only when the local calculation produced no
                // floor. When it produced one, calculateAndSetBidFloor has already applied it
                // through setBidFloor.
                calculateAndSetBidFloor(ad, floorRetry).also { (computed, _, _) ->
                    if (computed == null) ad.providerBidFloor = null
                }
            }
            else -> {
                // The Nefta floor, possibly null, replaces the provider floor directly, and the
                // request carries neither params nor ecpm base.
                ad.providerBidFloor = neftaFloor
                Triple(neftaFloor, null, null)
            }
        }
        // True only for a strictly positive floor; no floor, or a floor of 0.0 allowed by
        // allowZeroBidFloor, gives false.
        val floorMlActive = (bidFloor ?: 0.0) > 0.0

        // The ceiling is computed for every attempt, BACKFILL included, and applied to the ad
        // before load() is called.
        val bidCeiling = bidCeilingCalculator.calculateBidCeiling(adType, ad.adUnitConfig.adUnitId)
        warnOnEmptyPriceBand(bidCeiling, bidFloor, ad.adUnitConfig.adUnitId)
        ad.setBidCeiling(bidCeiling)

        // Created before the load, so its startTimestamp and random attemptId mark the start of
        // this attempt. The same object is filled in after the load and passed to cacheSuccess or
        // cacheFail.
        val request =
            CacheRequest(
                adUnitId = ad.adUnitConfig.adUnitId,
                adType = adType,
                attemptId = UUID.randomUUID(),
                startTimestamp = unitChainStartedAtMs,
                mediation = mediationId.toString(),
                bidFloor = bidFloor,
                bidFloorParams = bidFloorParams,
                bidFloorBaseEcpmValue = ecpmBase,
                bidCeiling = bidCeiling,
                bidCeilingParams = bidCeilingCalculator.getParams(
                    ad.adUnitConfig.adUnitId,
                ),
                lastStartTimestamp = clock.nowMs(),
                retryCount = unitRetryCount,
                loadTrigger = trigger,
                unitAttemptSeq = unitAttemptSeq,
                backoffDelayMs = backoffDelayMs,
                phasedMode = phasedMode,
                floorRetryCount = floorRetryCount,
                neftaTrack = neftaTrack,
                neftaFloorSource = neftaFloorSource,
                neftaInsightResult = neftaInsightResult,
                neftaInsightLatencyMs = neftaInsightLatencyMs,
            )
        analytics.cacheStart(request)

        // Stays false on success and on failures that are not connection errors; only a connection
        // error can set it, from config.
        var preserveBidFloor = false
        // Suspends until the ad's load finishes; the ad fields read after this line describe this
        // attempt.
        val result = ad.load()
        request.apsBid = ad.lastApsBidOutcome
        // A creative blocked during this load is reported against this attempt.
        val lastCreativeBlock = ad.lastCreativeBlock
        // The block is reported with this attempt's id whether the load then succeeds or fails.
        if (lastCreativeBlock != null) {
            analytics.creativeBlocked(
                block = lastCreativeBlock,
                mediation = mediationId,
                adType = adType,
                adUnitId = ad.adUnitConfig.adUnitId,
                adInfo = lastCreativeBlock.adInfo,
                cacheAttemptId = request.attemptId.toString(),
            )
        }
        request.creativeBlock = lastCreativeBlock
        if (result is AdResult.Success) {
            val value = result.value
            request.creativeAnalysis = ad.lastCreativeAnalysis
            // The attempt id and cache time are written onto the ad info before reporting, which
            // lets a later expired reload echo this id in expiredReloadMetadata.
            value.cacheAttemptId = request.attemptId.toString()
            value.cachedAtMs = clock.nowMs()
            value.bidCeiling = bidCeiling
            request.adInfo = value
            request.stampMultipliers(value)
            request.revenue = value.revenue
            request.provider = value.adNetworkName
            request.result = CacheResult.SUCCESS
            request.finishTimestamp = clock.nowMs()
            // Both calculators record the cached ecpm for this ad type, next to the impression and
            // paid values recorded by the display callbacks below.
            bidFloorCalculator.recordLatestECPMCached(
                adType,
                value.ecpm,
            )
            bidCeilingCalculator.recordCeilingEcpmCached(
                adType,
                value.ecpm,
            )
            analytics.cacheSuccess(request, value)
            notifyIfHighValue(value)
        }
        if (result is AdResult.Failure) {
            val error = result.error
            // Failures have no ad info, so the multipliers are stamped from null.
            request.stampMultipliers(null)
            request.result = CacheResult.FAIL
            request.error = error
            analytics.cacheFail(request, error)
            // Whether the floor is kept after a connection error is read from the current
            // adsConfig for this ad type.
            if (error.isConnectionError) {
                preserveBidFloor =
                    adsConfig
                        .bidFloorConfigFor(adType)
                        .preserveBidFloorOnConnectionError
            }
        }
        // On success, failed and connectionError are false, errorCode is null and preserveBidFloor
        // is false; the floor fields are returned either way.
        return LoadOutcome(
            failed = result is AdResult.Failure,
            connectionError =
                result is AdResult.Failure &&
                    result.error.isConnectionError,
            floorMlActive = floorMlActive,
            bidFloor = bidFloor,
            calculatedBidFloor = ecpmBase,
            errorCode = (result as? AdResult.Failure)?.error?.errorCode(),
            preserveBidFloor = preserveBidFloor,
        )
    }

    /** The ready ad with the highest effective score; ties keep list order. */
    internal fun getCandidateAd(): IWildFullScreenAd? =
        ads
            .filter { it.isReady }
            .maxByOrNull {
                // Unlike getOrderedCandidatesAds, finding nothing ready returns null without
                // reporting a cache miss or triggering a load.
                ecpmMultiplierCalculator.getEffectiveScore(it.adInfo)
            }

    /**
     * Ready ads ordered by effective score, highest first; ties keep list order.
     * A cache miss is reported when nothing is ready.
     */
    val orderedCandidatesAds: List<IWildFullScreenAd> get() {
        val orderedAds =
            ads
                .filter { it.isReady }
                .sortedByDescending {
                    ecpmMultiplierCalculator.getEffectiveScore(it.adInfo)
                }
        if (orderedAds.isEmpty()) {
            // A miss both reports to analytics and triggers a CACHE_MISS load, even when
            // cachingOpened is false.
            cacheMiss()
        }
        return orderedAds
    }

    fun isAdReady(): Boolean = ads.any { it.isReady }

    fun isAnyAdOnScreen(): Boolean = ads.any { it.isOnScreen }

    // Returns true for an empty list, since no ad that is not ready is found.
    internal fun areAllAdsReady(): Boolean = ads.firstOrNull { !it.isReady } == null

    suspend fun loadSpecificAdUnit(adUnitId: String) {
        // Goes straight to the coordinator without checking isStopped or cachingOpened.
        coordinator.requestUnit(adUnitId, LoadTrigger.EXPLICIT)
    }

    private fun cacheMiss() {
        analytics.cacheMiss(mediationId, adType)
        coordinator.onTrigger(LoadTrigger.CACHE_MISS)
    }

    override fun onAdLoaded(adInfo: WildAdInfo) {
        // Notifies the store review guard, then the delegate, then the onAdCached hook. No load is
        // triggered here; the coordinator learns the result through the LoadOutcome.
        storeReviewGuard?.onFullScreenAdCached(adInfo)
        adsDelegate?.adCached(adInfo)
        onAdCached()
    }

    override fun onAdDisplayed(
        adInfo: WildAdInfo,
        paidImpressionPending: Boolean,
    ) {
        // Displayed impressions feed the floor calculator, while paid impressions below feed the
        // ceiling calculator; paidImpressionPending is not used.
        bidFloorCalculator.recordLatestECPMImpression(
            adType,
            adInfo.ecpm,
        )
    }

    override fun onAdImpressionPaid(adInfo: WildAdInfo) {
        bidCeilingCalculator.recordLatestECPMPaid(
            adType,
            adInfo.ecpm,
        )
    }

    override fun onAdDisplayFailed(
        error: AdError,
        adInfo: WildAdInfo,
    ) {
        // A failed display and a close both hand the unit back to the coordinator, differing only
        // in the trigger recorded for the reload.
        coordinator.onAdShowFinished(
            adUnitId = adInfo.adUnitId,
            trigger = LoadTrigger.RELOAD_AFTER_DISPLAY_FAILURE,
        )
    }

    override fun onAdClosed(adInfo: WildAdInfo) {
        coordinator.onAdShowFinished(
            adUnitId = adInfo.adUnitId,
            trigger = LoadTrigger.RELOAD_AFTER_CLOSE,
        )
    }

    override fun onAdClicked(adInfo: WildAdInfo) = Unit

    override fun onAdRewarded(adInfo: WildAdInfo) = Unit

    // Reports a reload of an expired cached ad as its own cache attempt with trigger
    // EXPIRED_RELOAD, linked to the expired ad through that ad's cacheAttemptId. The chain starts
    // now, since no coordinator attempt preceded it.
    override fun onExpiredAdReloaded(reload: ExpiredAdReload) {
        // Bid floor and ecpm base are echoed from the expired ad.
        val request =
            CacheRequest(
                adUnitId = reload.expired.adUnitId,
                adType = adType,
                attemptId = UUID.randomUUID(),
                startTimestamp = clock.nowMs(),
                mediation = mediationId.toString(),
                bidFloor = reload.expired.bidFloor,
                bidFloorParams = null,
                bidFloorBaseEcpmValue = reload.expired.ecpmBase,
                loadTrigger = LoadTrigger.EXPIRED_RELOAD,
                expiredCacheAttemptId = reload.expired.cacheAttemptId,
            )
        // actedOn means the result changed the cache: a fill replaced the expired ad, or a failure
        // dropped it.
        when (reload) {
            is ExpiredAdReload.Filled -> {
                val reloaded = reload.reloaded
                // Only acted-on fills take this attempt's id.
                if (reload.actedOn) {
                    // A fill that was not acted on keeps its own attempt id and cache time, but is
                    // still reported as a success.
                    reloaded.cacheAttemptId = request.attemptId.toString()
                    reloaded.cachedAtMs = clock.nowMs()
                }
                request.adInfo = reloaded
                request.replacedExpiredAd = reload.actedOn
                request.stampMultipliers(reloaded)
                request.revenue = reloaded.revenue
                request.provider = reloaded.adNetworkName
                request.result = CacheResult.SUCCESS
                request.finishTimestamp = clock.nowMs()
                emitExpiredReloadEvent(
                    reload,
                    "filled replaced_expired_ad=${reload.actedOn} " +
                        "ad_network=${reloaded.adNetwork.rawValue}",
                )
                analytics.cacheSuccess(request, reloaded)
                // The high-value notification fires only for a fill that actually replaced the
                // expired ad.
                if (reload.actedOn) notifyIfHighValue(reloaded)
            }
            is ExpiredAdReload.Failed -> {
                request.stampMultipliers(null)
                request.result = CacheResult.FAIL
                request.error = reload.error
                emitExpiredReloadEvent(
                    reload,
                    "failed dropped=${reload.actedOn} error=${reload.error.errorCode()}",
                )
                analytics.cacheFail(request, reload.error)
                if (reload.actedOn) {
                    // Only a dropped expired ad leaves a gap, so only then is a new load
                    // triggered.
                    coordinator.onTrigger(LoadTrigger.RELOAD_AFTER_EXPIRY_FAILURE)
                }
            }
        }
    }

    /** SHOW blocks refuse the show; CACHED blocks are reported and the unit is reloaded. */
    override fun onCreativeBlocked(block: CreativeBlock, adInfo: WildAdInfo?) {
        if (block.stage == CreativeBlockStage.SHOW) {
            adInfo?.let { coordinator.onShowRefused(it.adUnitId) }
            return
        }
        // Stages other than SHOW and CACHED are ignored, and a SHOW block with a null adInfo does
        // nothing.
        if (block.stage != CreativeBlockStage.CACHED) return
        analytics.creativeBlocked(
            block = block,
            mediation = mediationId,
            adType = adType,
            adUnitId = adInfo?.adUnitId,
            adInfo = adInfo,
        )
        // requestUnit suspends, so the reload is launched in the injected scope. A block with no
        // adInfo is reported with a null unit id and is not reloaded.
        adInfo?.let {
            scope.launch {
                coordinator.requestUnit(
                    it.adUnitId,
                    LoadTrigger.RELOAD_AFTER_CREATIVE_BLOCK,
                )
            }
        }
    }

    private fun emitExpiredReloadEvent(reload: ExpiredAdReload, detail: String) {
        loadEventListener.onLoadEvent(
            LoadEvent(adType, reload.expired.adUnitId, "expired-reload", detail),
        )
    }

    // Compares revenue with the configured minimum, inclusive: with a minimum of 0.5, revenue 0.5
    // notifies and 0.49 does not. The delegate is called on the main dispatcher, while the log
    // line is written on the caller's thread.
    private fun notifyIfHighValue(adInfo: WildAdInfo) {
        val minimumUsd =
            adsConfig.highValueAdConfig.effectiveMinRevenueUsd
        if (adInfo.revenue >= minimumUsd) {
            WildLogger.log(
                "[Cache] high-value ad cached " +
                    "ad_type=$adType ad_unit=${adInfo.adUnitId}",
                LogLevel.DEBUG,
            )
            uiScope.launch {
                adsDelegate?.highValueAdCached(adInfo)
            }
        }
    }

    // Computes the local floor for one attempt and applies it to the ad only when it is usable.
    // Returns the floor, the params and the first element of the calculator's pair as ecpm base;
    // params and ecpm base are returned even when no floor is applied.
    private fun calculateAndSetBidFloor(
        ad: IWildFullScreenAd,
        retryCountForFloor: Int,
    ): Triple<Double?, BidFloorParams?, Double?> {
        // Units without bid floor enabled get no floor and no params at all.
        if (!ad.adUnitConfig.isEnabledWithBidFloor) {
            return Triple(null, null, null)
        }
        val hasId = bidFloorCalculator.resolveHasAdId(adType)
        val params = bidFloorCalculator.getParams(adType, hasId)
        // A null pair from the calculator becomes two nulls, handled like any other missing value
        // below.
        val floors =
            bidFloorCalculator.calculateBidFloor(
                adType,
                retryCountForFloor,
                hasId,
            ) ?: (null to null)
        val calculatedBidFloor = floors.second
        val ecpmBase = floors.first
        // If either half is missing, nothing is set on the ad.
        if (ecpmBase == null || calculatedBidFloor == null) {
            return Triple(null, params, ecpmBase)
        }
        // A non-positive floor is dropped unless the config allows zero. For example, 0.0 with
        // allowZeroBidFloor true is set on the ad and returned, but makes floorMlActive false in
        // the caller.
        if (
            calculatedBidFloor <= 0.0 &&
            !params.bidFloorConfig.allowZeroBidFloor
        ) {
            return Triple(null, params, ecpmBase)
        }
        ad.setBidFloor(ecpmBase, calculatedBidFloor)
        return Triple(calculatedBidFloor, params, ecpmBase)
    }

    // Free memory is queried on each call, so the limit can change between checks, while total
    // memory stays at its first value.
    private fun cachedAdsLimitForHybrid(): Int? =
        cacheConfig.memoryLimits.maxCachedAds(
            adType = adType,
            totalMemoryMb = { totalMemoryMb },
            freeMemoryMb = { memoryMonitor.getDeviceFreeMemoryMB() },
        )

    // Adapts the controller to AdUnitLoader.Callbacks; the completion and retry notifications are
    // no-ops here.
    private fun hybridCallbacks(): AdUnitLoader.Callbacks {
        return object : AdUnitLoader.Callbacks {
            override val isControllerStopped: Boolean get() = isStopped.get()

            override val isAnyAdOnScreen: Boolean get() =
                this@WildFullScreenAdCacheController.isAnyAdOnScreen()

            /**
             * Uses the show-time memory limit for this ad type, the same check the Nefta callbacks
             * use.
             */
            override val isMemoryLimited: Boolean get() = memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)

            override fun reportMemorySkip(
                adUnitId: String,
                retryCount: Int,
            ) {
                analytics.cacheSkip(
                    mediation = mediationId,
                    adType = adType,
                    error = AdError.MemoryLimitReached(),
                    retryCount = retryCount,
                    adUnitId = adUnitId,
                )
            }

            override fun cachedAdsLimit(): Int? = cachedAdsLimitForHybrid()

            override fun reportCacheLimitSkip(
                adUnitId: String,
                retryCount: Int,
            ) {
                // The message is built only when debug logging is on, including a second limit
                // lookup and a free-memory query; the skip is reported to analytics either way.
                if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                    // Resolves to this object's cachedAdsLimit, so the logged limit is recomputed
                    // at log time.
                    val limit = cachedAdsLimit()
                    val freeText =
                        if (cacheConfig.memoryLimits.free.enabled) {
                            "free_memory_mb=${memoryMonitor.getDeviceFreeMemoryMB()} "
                        } else {
                            ""
                        }
                    WildLogger.log(
                        "[Cache] cache limit reached ad_type=$adType ad_unit=$adUnitId " +
                            "max_cached_ads=$limit $freeText" +
                            "recheck_in_ms=${cacheConfig.memoryLimits
                                .effectiveRecheckIntervalMs()}",
                        LogLevel.DEBUG,
                    )
                }
                analytics.cacheSkip(
                    mediation = mediationId,
                    adType = adType,
                    error = AdError.CacheLimitReached(),
                    retryCount = retryCount,
                    adUnitId = adUnitId,
                )
            }

            override fun cacheLimitRecheckIntervalMs(): Long =
                cacheConfig.memoryLimits.effectiveRecheckIntervalMs()

            /**
             * phasedMode from the hybrid loader is passed through, and the Nefta parameters are
             * left null so that loadAdWithAnalytics takes the local floor path.
             */
            override suspend fun performLoad(
                ad: IWildFullScreenAd,
                trigger: LoadTrigger,
                unitRetryCount: Int,
                floorRetryCount: Int,
                unitAttemptSeq: Int,
                backoffDelayMs: Long,
                phasedMode: Boolean,
                unitChainStartedAtMs: Long,
            ): LoadOutcome =
                loadAdWithAnalytics(
                    ad = ad,
                    trigger = trigger,
                    unitRetryCount = unitRetryCount,
                    floorRetryCount = floorRetryCount,
                    unitAttemptSeq = unitAttemptSeq,
                    backoffDelayMs = backoffDelayMs,
                    phasedMode = phasedMode,
                    unitChainStartedAtMs = unitChainStartedAtMs,
                )

            override fun onUnitLoadCompleted(loader: AdUnitLoader, success: Boolean) = Unit

            override fun onRetryDue(loader: AdUnitLoader, trigger: LoadTrigger) = Unit
        }
    }

    // Adapts the controller to NeftaLoadCoordinator.Callbacks. Unlike the hybrid set, it forwards
    // whatever skip reason the coordinator gives, rather than fixed memory and cache-limit errors.
    private fun neftaCallbacks(): NeftaLoadCoordinator.Callbacks =
        object : NeftaLoadCoordinator.Callbacks {
            override fun isControllerStopped(): Boolean = isStopped.get()

            override fun isAnyAdOnScreen(): Boolean =
                this@WildFullScreenAdCacheController.isAnyAdOnScreen()

            override fun isMemoryLimited(): Boolean =
                memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)

            override fun reportSkip(
                adUnitId: String,
                reason: AdError,
                retryCount: Int,
            ) {
                analytics.cacheSkip(
                    mediation = mediationId,
                    adType = adType,
                    error = reason,
                    retryCount = retryCount,
                    adUnitId = adUnitId,
                )
            }

            // phasedMode is not passed, so Nefta requests record it as null.
            override suspend fun performLoad(
                load: NeftaLoadCoordinator.TrackLoad,
            ): LoadOutcome = loadAdWithAnalytics(
                ad = load.ad,
                trigger = load.trigger,
                unitRetryCount = load.retryCount,
                // The floor retry count only applies to FALLBACK attempts, which use the local floor.
                floorRetryCount = load.floorRetryCount.takeIf {
                    load.floorSource == NeftaFloorSource.FALLBACK
                },
                unitAttemptSeq = load.unitAttemptSeq,
                backoffDelayMs = load.backoffDelayMs,
                unitChainStartedAtMs = load.chainStartedAtMs,
                neftaTrack = load.track,
                neftaFloorSource = load.floorSource,
                neftaFloor = load.floor,
                neftaInsightResult = load.insightResult,
                neftaInsightLatencyMs = load.insightLatencyMs,
            )
        }
}
