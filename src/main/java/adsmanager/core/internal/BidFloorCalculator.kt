/*
 * Shared bid-floor constants for this package.
 *
 * Works out a bid floor for each ad type and tracks the ECPM values behind it.
 * onConfigurationChanged resolves one BidFloorConfig per ad type into bidFloorConfigs. The
 * recordLatestECPM methods add up per-session cached and shown ECPMs, and they save values to the
 * last-session store and the player-value history store. calculateBidFloor first uses a
 * previous-session seed or a base ECPM from the configured mechanism. It then applies the dynamic
 * or corridors algorithm, scales the floor by the adIdMultiplier and takes the player-value floor
 * as a lower bound. Until the first config change every type is disabled, so calculateBidFloor
 * returns null.
 */
package adsmanager.core.internal

import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.BaseEcpmCalculation
import adsmanager.core.configuration.BidFloorAlgorithm
import adsmanager.core.configuration.BidFloorConfig
import adsmanager.core.configuration.EcpmUserFloorConfig
import adsmanager.core.configuration.PreviousSessionFallback
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.utils.WildLogger
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow

private const val PREVIOUS_SESSION_SOURCE = "PREVIOUS_SESSION"

/**
 * Only interstitial and rewarded are listed.
 */
internal val AD_ID_MULTIPLIER_TYPES = listOf(AdType.INTERSTITIAL, AdType.REWARDED)

/**
 * Bid-floor algorithm selection and ECPM tracking.
 */
public class BidFloorCalculator(
    private val ecpmUserFloorStore: EcpmUserFloorStore = InMemoryEcpmUserFloorStore(),
    private val lastSessionEcpmStore: LastSessionEcpmStore = InMemoryLastSessionEcpmStore(),
    /**
     * Live platform Advertising ID state. Read only when the ad type's enabled
     * config serves an adIdMultiplier (see [resolveHasAdId]).
     */
    private val readAdvertisingId: () -> Boolean? = { null },
    /**
     * Receives a configInvalid event for every adIdMultiplier below 1.
     */
    private val analytics: IAnalyticsReporter? = null,
    /**
     * The outcome of the most recent finished Advertising ID read, shown in the
     * debug snapshot while any block serves an adIdMultiplier.
     */
    private val lastFinishedAdvertisingIdRead: () -> Boolean? = { null },
    /**
     * Advertising ID refresh. Invoked on a config change and when the app returns
     * to the foreground, while any block serves an adIdMultiplier.
     */
    private val refreshAdvertisingId: () -> Unit = {},
    /**
     * Effective region for the static fallback table. Defaults to
     * [Locale.getDefault]'s country, or null when it is blank.
     */
    private val regionProvider: () -> String? = {
        Locale.getDefault().country.ifBlank { null }
    },
) : IBidFloorCalculator {
    // Both the initial map and every rebuilt map are built over AdType.entries, so every type has
    // an entry and the disabled fallback is only a guard.
    internal fun configFor(adType: AdType): BidFloorConfig = bidFloorConfigs[adType]?.config ?: BidFloorConfig(false)

    /**
     * The runtime baseEcpmCalculation for [adType]: the configured mechanism with
     * [BaseEcpmCalculation.AUTO] resolved to [BaseEcpmCalculation.DEFAULT]. Other
     * values pass through untouched.
     */
    internal fun effectiveBaseEcpmCalculation(adType: AdType): BaseEcpmCalculation =
        configFor(adType).baseEcpmCalculation.takeIf { it != BaseEcpmCalculation.AUTO } ?: BaseEcpmCalculation.DEFAULT

    /**
     * Pre-resolved bid-floor config for an ad type, resolved once per config
     * change, and whether the type carries its own per-type block.
     */
    private data class ResolvedBidFloorConfig(
        val config: BidFloorConfig,
        val overridden: Boolean,
    )

    // Each config change replaces the whole map in one write, so a reader sees either the old
    // snapshot or the new one, never a mix of the two.
    @Volatile
    private var bidFloorConfigs: Map<AdType, ResolvedBidFloorConfig> = AdType.entries.associateWith {
        /**
         * Every type starts disabled and not overridden, so before onConfigurationChanged runs
         * calculateBidFloor returns null and resolveHasAdId returns null.
         */
        ResolvedBidFloorConfig(BidFloorConfig(false), overridden = false)
    }

    // These session-only totals and counts are never loaded from a store. A mean is total / count:
    // cached ECPMs of 1.0 and 3.0 give a total of 4.0, a count of 2 and a mean of 2.0.
    private var cachedAdEcpmTotal: MutableMap<AdType, Double> = ConcurrentHashMap()
    private var cachedAdEcpmCount: MutableMap<AdType, Int> = ConcurrentHashMap()
    // The most recent value per type, read by the LAST_* mechanisms and by the DEFAULT chain.
    private var lastCachedAdEcpm: MutableMap<AdType, Double> = ConcurrentHashMap()
    private var shownAdEcpmTotal: MutableMap<AdType, Double> = ConcurrentHashMap()
    private var shownAdEcpmCount: MutableMap<AdType, Int> = ConcurrentHashMap()
    private var lastShownAdEcpm: MutableMap<AdType, Double> = ConcurrentHashMap()
    // firstDecisions keeps the first decision ever made for each type, because it is written with
    // putIfAbsent. lastDecisions is overwritten on every calculateBidFloor call.
    private val firstDecisions: MutableMap<AdType, BidFloorDecisionDebug> = ConcurrentHashMap()
    private val lastDecisions: MutableMap<AdType, BidFloorDecisionDebug> = ConcurrentHashMap()

    // Rolling shown-ECPM history backing the player-value floor, guarded by
    // [historyLock]; the lock is also held around the store IO.
    private val historyLock = Any()
    // These are plain, non-concurrent collections, so every read and write has to happen inside
    // synchronized(historyLock), including the calls that go through ensureLoaded.
    private val ecpmHistory: MutableMap<AdType, MutableList<Double>> = mutableMapOf()
    private val historyLoaded: MutableSet<AdType> = mutableSetOf()

    // Last-session ECPM snapshots, lazily loaded from [lastSessionEcpmStore] on
    // first access (per ad type, and once for the any-type value), guarded by
    // [previousSessionLock].
    private val previousSessionLock = Any()
    // Holds the value that was loaded, not the live store value. Later saveShownAnyType calls do
    // not update it, so for the whole session it stays the previous session's value.
    private var previousSessionAnyTypeShown: Double = 0.0
    private var previousSessionAnyTypeLoaded: Boolean = false
    // Filled together per type by previousSessionEcpm. previousSessionLoaded records which types
    // have already been read from the store.
    private val previousSessionShown: MutableMap<AdType, Double> = mutableMapOf()
    private val previousSessionCached: MutableMap<AdType, Double> = mutableMapOf()
    private val previousSessionLoaded: MutableSet<AdType> = mutableSetOf()

    /**
     * Called on every config change. Re-resolves the bid-floor config of every ad
     * type, records which ad types ship their own per-type block and reports any
     * adIdMultiplier below 1.
     */
    public override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // Records which ad types carry their own per-type block. The flag only feeds the debug
        // snapshot's overridden column.
        val overridden = newConfig.overriddenBidFloorAdTypes()
        val byType = AdType.entries.associateWith { adType ->
            ResolvedBidFloorConfig(
                config = newConfig.bidFloorConfigFor(adType),
                overridden = adType in overridden,
            )
        }
        // Must be assigned before the anyBlockServesAdIdMultiplier check below, because that check
        // reads the new configs through configFor.
        bidFloorConfigs = byType

        // The shared and per-format blocks share the BidFloorConfig schema, so
        // each is checked and reported under its own field path.
        reportAdIdMultiplierBelowOne("bidFloorConfig", newConfig.bidFloorConfig)
        // A multiplier below 1 is only reported here. servedAdIdMultiplier on the config decides
        // what is actually applied.
        reportAdIdMultiplierBelowOne("interstitialBidFloorConfig", newConfig.interstitialBidFloorConfig)
        reportAdIdMultiplierBelowOne("rewardedBidFloorConfig", newConfig.rewardedBidFloorConfig)

        // Evaluated against the configs just published, so a config that newly enables a
        // multiplier triggers a refresh right away.
        if (anyBlockServesAdIdMultiplier()) {
            // Prime the Advertising ID state as soon as any block can serve a
            // multiplier.
            refreshAdvertisingId()
        }
    }

    // Returns null when the type is disabled. Otherwise it returns (impression ECPM, final floor),
    // and as a side effect it records the decision for the debug snapshot.
    public override fun calculateBidFloor(
        adType: AdType,
        retryCount: Int,
        hasAdId: Boolean?,
    ): Pair<Double, Double>? {
        val config = configFor(adType)
        if (!config.enabled) return null
        // DefaultBaseEcpmConfig.validFirstAttemptGain: a previous-session ECPM
        // seeds the first load (retryCount == 0) of an ad type with nothing
        // cached in this session. Otherwise the configured algorithm applies.
        val firstAttempt = if (retryCount == 0) firstAttemptFloor(adType) else null
        // When the previous-session seed applies, the base is its first element and the source is
        // PREVIOUS_SESSION. calculateBaseEcpmWithSource is only evaluated when there is no seed.
        val (baseEcpm, floorSource) = firstAttempt?.let { it.first to "PREVIOUS_SESSION" }
            ?: calculateBaseEcpmWithSource(adType)
        // The seed bypasses both algorithms. For example, a previous base of 2.0 with gain 1.5
        // yields (2.0, 3.0) no matter what the retry settings are.
        val base = firstAttempt ?: when (config.algorithm) {
            BidFloorAlgorithm.DYNAMIC -> calculateBidFloorDynamic(adType, retryCount, baseEcpm)
            BidFloorAlgorithm.CORRIDORS -> calculateBidFloorCorridors(adType, retryCount, baseEcpm)
        }
        // impression is the base ECPM, and floor is the algorithm's floor before it is scaled.
        val (impression, floor) = base
        val playerFloor = computePlayerValueFloor(adType) ?: 0.0
        // The adIdMultiplier scales only the algorithm's floor; the player-value
        // floor is a lower bound on the result.
        val adIdMultiplier = adIdMultiplier(config, hasAdId)
        // For example, a floor of 2.0 with multiplier 1.2 gives 2.4, and a player floor of 3.0
        // lifts the result to 3.0. When the algorithm returns 0.0 because retries are exhausted,
        // the player floor can still keep the result above zero.
        val maxFloor = maxOf(floor * adIdMultiplier, playerFloor)
        val debug = BidFloorDecisionDebug(
            retryCount,
            impression,
            floorSource,
            hasAdId,
            adIdMultiplier,
            maxFloor,
        )
        // The first decision recorded for a type is never replaced. The last one is updated on
        // every call.
        firstDecisions.putIfAbsent(adType, debug)
        lastDecisions[adType] = debug
        return impression to maxFloor
    }

    public override fun onAppForeground() {
        // Refresh the Advertising ID state on return to the foreground while any
        // block can serve a multiplier.
        if (anyBlockServesAdIdMultiplier()) {
            // Refreshes the Advertising ID state on return to the foreground, but only while a
            // multiplier-capable type has an enabled config that serves an adIdMultiplier.
            refreshAdvertisingId()
        }
    }

    /**
     * True when the enabled config of any multiplier-capable ad type serves an
     * adIdMultiplier.
     */
    private fun anyBlockServesAdIdMultiplier(): Boolean =
        AD_ID_MULTIPLIER_TYPES.any { type ->
            val config = configFor(type)
            // A disabled config never counts, even when it carries a multiplier.
            config.enabled && config.servedAdIdMultiplier != null
        }

    /**
     * The served adIdMultiplier of [config] when [hasAdId] is true, otherwise 1.
     */
    private fun adIdMultiplier(config: BidFloorConfig, hasAdId: Boolean?): Double =
        if (hasAdId == true) config.servedAdIdMultiplier ?: 1.0 else 1.0

    /**
     * The Advertising ID state to send for [adType]: a live read when the
     * enabled config serves an adIdMultiplier, otherwise null.
     */
    public override fun resolveHasAdId(adType: AdType): Boolean? {
        val config = configFor(adType)
        // This uses the same condition as anyBlockServesAdIdMultiplier, but for a single ad type.
        // A live read happens only when its result can change the floor.
        val multiplierConsumed = config.enabled && config.servedAdIdMultiplier != null
        return if (multiplierConsumed) {
            // The platform read may return null itself, and calculateBidFloor then treats null
            // like false, which gives a multiplier of 1.
            readAdvertisingId()
        } else {
            null
        }
    }

    /**
     * A configured adIdMultiplier must be >= 1. An offending value is logged as an
     * error and reported as configInvalid with field = [block] + ".adIdMultiplier",
     * the stringified value and reason below_1.
     */
    private fun reportAdIdMultiplierBelowOne(block: String, config: BidFloorConfig?) {
        // A null block or a null multiplier is not reported. Values of 1.0 and above pass
        // silently.
        val multiplier = config?.adIdMultiplier ?: return
        if (multiplier >= 1.0) return
        val field = "$block.adIdMultiplier"
        WildLogger.log(
            "[Config] invalid config; adIdMultiplier below 1 is ignored field=$field value=$multiplier",
            LogLevel.ERROR,
        )
        analytics?.configInvalid("", field, multiplier.toString(), "below_1")
    }

    public override fun recordLatestECPMCached(adType: AdType, ecpm: Double) {
        // The count entry appears on the first cached record, and from then on firstAttemptFloor
        // stops seeding this type for the rest of the session.
        cachedAdEcpmCount[adType] = (cachedAdEcpmCount[adType] ?: 0) + 1
        cachedAdEcpmTotal[adType] = (cachedAdEcpmTotal[adType] ?: 0.0) + ecpm
        lastCachedAdEcpm[adType] = ecpm
        previousSessionEcpm(adType)
        // The in-memory previous-session snapshot for this type is not changed by this save.
        lastSessionEcpmStore.saveCached(adType, ecpm)
    }

    public override fun recordLatestECPMImpression(adType: AdType, ecpm: Double) {
        shownAdEcpmCount[adType] = (shownAdEcpmCount[adType] ?: 0) + 1
        shownAdEcpmTotal[adType] = (shownAdEcpmTotal[adType] ?: 0.0) + ecpm
        lastShownAdEcpm[adType] = ecpm
        // Only the shown-ECPM path feeds the player-value history. Cached ECPMs never do.
        appendToUserFloorHistory(adType, ecpm)
        previousSessionEcpm(adType)
        // Persist for the next session's recall.
        lastSessionEcpmStore.saveShown(adType, ecpm)
        // Load the previous session's any-type value before it is overwritten.
        previousSessionAnyType()
        // The call just above loads and caches the old any-type value first. Without it, the lazy
        // load would return this session's ECPM.
        lastSessionEcpmStore.saveShownAnyType(ecpm)
    }

    public override fun getParams(adType: AdType, hasAdId: Boolean?): BidFloorParams = BidFloorParams(
        configFor(adType),
        effectiveBaseEcpmCalculation(adType),
        hasAdId,
    )

    public override fun getDebugSnapshot(): BidFloorDebugSnapshot {
        // A single read of the volatile map, used for the overridden flags so that all of them
        // come from one snapshot.
        val configs = bidFloorConfigs
        val byType = AdType.entries.associateWith { adType ->
            val config = configFor(adType)
            val shownCount = shownAdEcpmCount[adType] ?: 0
            val cachedCount = cachedAdEcpmCount[adType] ?: 0
            // This may trigger a lazy store read for a type that has not been loaded yet.
            val (previousShown, previousCached) = previousSessionEcpm(adType)
            val configuredMechanism = config.baseEcpmCalculation
            val effectiveMechanism = effectiveBaseEcpmCalculation(adType)
            BidFloorAdTypeDebug(
                config.enabled,
                configs[adType]?.overridden ?: false,
                if (configuredMechanism == effectiveMechanism) {
                    // Shows a single name when nothing was resolved, otherwise a pair such as
                    // "AUTO -> DEFAULT".
                    configuredMechanism.toString()
                } else {
                    "$configuredMechanism -> $effectiveMechanism"
                },
                config.algorithm.toString(),
                config.defaultBaseEcpmConfig.previousSessionFallback.toString(),
                config.defaultBaseEcpmConfig.previousSessionMultiplier,
                config.defaultBaseEcpmConfig.validFirstAttemptGain,
                config.defaultBaseEcpmConfig.staticEcpmFallbackConfig.enabled,
                lastShownAdEcpm[adType] ?: 0.0,
                shownCount,
                if (shownCount > 0) {
                    (shownAdEcpmTotal[adType] ?: 0.0) / shownCount
                } else {
                    // A type with no shown ads reports a mean of 0.0 instead of dividing by zero.
                    0.0
                },
                lastCachedAdEcpm[adType] ?: 0.0,
                cachedCount,
                if (cachedCount > 0) {
                    (cachedAdEcpmTotal[adType] ?: 0.0) / cachedCount
                } else {
                    0.0
                },
                previousShown,
                previousCached,
                calculateBaseEcpm(adType),
                config.servedAdIdMultiplier,
                // The resolved static-table ECPM, only when the table fallback is
                // enabled; null otherwise.
                if (config.defaultBaseEcpmConfig.staticEcpmFallbackConfig.enabled) {
                    // Resolved with the current region, so it may differ from the region that was
                    // used when the floor was calculated.
                    staticRegionEcpm(adType)
                } else {
                    null
                },
                firstDecisions[adType],
                lastDecisions[adType],
            )
        }
        // The last finished Advertising ID read, only while a block serves an
        // adIdMultiplier; never a forced refresh.
        val advertisingIdState = if (anyBlockServesAdIdMultiplier()) {
            // Only reports the last finished read and does not start a new one.
            lastFinishedAdvertisingIdRead()
        } else {
            null
        }
        // The regionProvider call and previousSessionAnyType are both evaluated at snapshot time,
        // and the second may load from the store.
        return BidFloorDebugSnapshot(
            regionProvider(),
            previousSessionAnyType(),
            byType,
            advertisingIdState,
        )
    }

    /**
     * Dynamic algorithm. Returns `(baseEcpm, baseEcpm × gain × decay^retryCount)`,
     * or `(baseEcpm, 0.0)` once [retryCount] reaches the configured `maxRetries`.
     *
     * Pure read of in-memory state.
     */
    internal fun calculateBidFloorDynamic(
        adType: AdType,
        retryCount: Int,
        baseEcpm: Double = calculateBaseEcpm(adType),
    ): Pair<Double, Double> {
        // Reads only the configured values. baseEcpm comes from the caller or the default
        // argument.
        val dyn = configFor(adType).dynamicBidFloorConfig
        val decay = dyn.decay
        val gain = dyn.gain
        val maxRetries = dyn.maxRetries
        // With maxRetries 0 every call returns a floor of 0.0, and retries at or beyond the limit
        // also give 0.0.
        if (retryCount >= maxRetries) return baseEcpm to 0.0
        // For example, base 2.0, gain 1.5, decay 0.8 and retryCount 2 give 2.0 × 1.5 × 0.64 =
        // 1.92.
        return baseEcpm to (baseEcpm * gain * decay.pow(retryCount))
    }

    /**
     * Corridors algorithm. Returns `(baseEcpm, floor)`:
     * - With optimizeStartIndex: corridor pointer moved to the first bid-floor value
     *   smaller than baseEcpm; floor = corridor[retryCount + foundIndex].
     * - Without optimizeStartIndex: floor = corridor[retryCount].
     *
     * Returns `(baseEcpm, 0.0)` when the `corridors` map has no entry for the
     * segment or the index runs past the end of the corridor.
     *
     * Pure read of in-memory state.
     */
    internal fun calculateBidFloorCorridors(
        adType: AdType,
        retryCount: Int,
        baseEcpm: Double = calculateBaseEcpm(adType),
    ): Pair<Double, Double> {
        val config = configFor(adType).corridorsBidFloorConfig
        val segment = config.segment
        val corridors = config.corridors
        val optimizeStartIndex = config.optimizeStartIndex
        // A segment with no corridor gives a floor of 0.0 and leaves the impression value as the
        // base.
        val corridor =
            corridors[segment] ?: return baseEcpm to 0.0

        val effectiveIndex = if (optimizeStartIndex) {
            // For example, with corridor [5, 3, 2, 1], base 2.5 and retryCount 1, the first value
            // below 2.5 is at index 2, so the effective index is 3 and the floor is 1.0.
            val shift = findFirstSmallerBidFloor(corridor, baseEcpm)
            retryCount + shift
        } else {
            retryCount
        }
        // If no corridor value is below the base, the shift equals the corridor size, so every
        // retry lands here and returns 0.0.
        if (effectiveIndex >= corridor.size) return baseEcpm to 0.0
        return baseEcpm to corridor[effectiveIndex]
    }

    /**
     * Returns index of the first element of [corridor] strictly smaller than
     * [target], or [corridor.size] when no such element exists.
     */
    private fun findFirstSmallerBidFloor(corridor: List<Double>, target: Double): Int {
        // The comparison is strict, so a value equal to the target is skipped.
        val idx = corridor.indexOfFirst { target > it }
        return if (idx == -1) corridor.size else idx
    }

    /**
     * First-attempt floor from the previous session: `(base, base × gain)` when
     * validFirstAttemptGain is set, nothing was cached for [adType] in this session
     * and the previous-session base ECPM is positive; null otherwise.
     */
    private fun firstAttemptFloor(adType: AdType): Pair<Double, Double>? {
        // A null gain turns off first-attempt seeding for this type.
        val gain = configFor(adType).defaultBaseEcpmConfig.validFirstAttemptGain ?: return null
        // Any cached record in this session, even one with ECPM 0.0, turns off seeding.
        if (cachedAdEcpmCount.containsKey(adType)) return null
        val previousBase = previousSessionBaseEcpm(adType)
        // A zero previous base, for example with fallback NONE or no stored value, falls through
        // to the normal algorithm.
        if (previousBase > 0.0) return previousBase to previousBase * gain
        return null
    }

    // =========================================================================
    // DefaultBaseEcpmConfig read-side
    // =========================================================================

    private fun calculateBaseEcpm(adType: AdType): Double = calculateBaseEcpmWithSource(adType).first

    // All four candidates are computed on every call, but only the one for the resolved mechanism
    // is used.
    private fun calculateBaseEcpmWithSource(adType: AdType): Pair<Double, String> {
        val lastCached = lastCachedAdEcpm[adType] ?: 0.0
        // The default count of 1 in the divisor is never reached, because the branch runs only
        // when the count is positive.
        val meanCached = if ((cachedAdEcpmCount[adType] ?: 0) > 0) {
            (cachedAdEcpmTotal[adType] ?: 0.0) / (cachedAdEcpmCount[adType] ?: 1)
        } else {
            0.0
        }
        val lastImpression = lastShownAdEcpm[adType] ?: 0.0
        val meanImpression = if ((shownAdEcpmCount[adType] ?: 0) > 0) {
            (shownAdEcpmTotal[adType] ?: 0.0) / (shownAdEcpmCount[adType] ?: 1)
        } else {
            0.0
        }
        val mechanism = effectiveBaseEcpmCalculation(adType)
        return when (mechanism) {
            // AUTO never reaches the runtime switch ([effectiveBaseEcpmCalculation]
            // resolves it to DEFAULT) — listed so the when stays exhaustive.
            BaseEcpmCalculation.AUTO,
            BaseEcpmCalculation.LAST_CACHED_AD,
            -> lastCached to mechanism.name
            BaseEcpmCalculation.MEAN_CACHED_ADS -> meanCached to mechanism.name
            BaseEcpmCalculation.LAST_IMPRESSION_AD -> lastImpression to mechanism.name
            BaseEcpmCalculation.MEAN_IMPRESSION_ADS -> meanImpression to mechanism.name
            // DEFAULT walks a fallback chain and reports its own source label instead of the
            // mechanism name.
            BaseEcpmCalculation.DEFAULT -> resolveDefaultBaseEcpm(adType, lastImpression, lastCached)
        }
    }

    /**
     * DEFAULT base ECPM: the first positive value of the session impression, the
     * session cache, the previous session and the static region table, labelled
     * with its source for the debug floorSource; `(0.0, "NONE")` when none is
     * positive.
     */
    private fun resolveDefaultBaseEcpm(
        adType: AdType,
        lastImpression: Double,
        lastCached: Double,
    ): Pair<Double, String> {
        // The chain goes in this order. For example, with lastImpression 0.0 and lastCached 1.2
        // the result is (1.2, SESSION_CACHE), and the store is not read.
        if (lastImpression > 0.0) return lastImpression to "SESSION_IMPRESSION"
        if (lastCached > 0.0) return lastCached to "SESSION_CACHE"
        val previousBase = previousSessionBaseEcpm(adType)
        if (previousBase > 0.0) return previousBase to "PREVIOUS_SESSION"
        val staticEcpm = staticRegionEcpm(adType)
        // A disabled table or a zero table value is labelled NONE with a base of 0.0.
        return staticEcpm to if (staticEcpm > 0.0) "STATIC_TABLE" else "NONE"
    }

    /**
     * Previous-session base ECPM selected by previousSessionFallback, scaled by
     * previousSessionMultiplier when that is positive.
     */
    private fun previousSessionBaseEcpm(adType: AdType): Double {
        val defaultConfig = configFor(adType).defaultBaseEcpmConfig
        val value = when (defaultConfig.previousSessionFallback) {
            // Returns 0.0 straight away, without applying the multiplier.
            PreviousSessionFallback.NONE -> return 0.0
            PreviousSessionFallback.LAST_IMPRESSION -> previousSessionEcpm(adType).first
            PreviousSessionFallback.LAST_CACHED -> previousSessionEcpm(adType).second
            PreviousSessionFallback.LAST_IMPRESSION_ANY_TYPE -> previousSessionAnyType()
        }
        // A multiplier of zero or below counts as 1. For example, a value of 2.0 with multiplier
        // 0.8 gives 1.6, and with multiplier 0 it stays 2.0.
        val multiplier = defaultConfig.previousSessionMultiplier.takeIf { it > 0.0 } ?: 1.0
        return value * multiplier
    }

    /** Previous session's last shown ECPM of any type (lazy load). */
    private fun previousSessionAnyType(): Double = synchronized(previousSessionLock) {
        // The store is read at most once per instance. A missing value becomes 0.0 and still
        // counts as loaded.
        if (!previousSessionAnyTypeLoaded) {
            previousSessionAnyTypeShown = lastSessionEcpmStore.loadShownAnyType() ?: 0.0
            previousSessionAnyTypeLoaded = true
        }
        previousSessionAnyTypeShown
    }

    /**
     * Last-session (`(impression, cached)`) snapshot for [adType] (lazy
     * per-type load). Zero when the type has no persisted snapshot.
     */
    private fun previousSessionEcpm(adType: AdType): Pair<Double, Double> = synchronized(previousSessionLock) {
        // add returns true only on the first access for a type, so each type reads the store once.
        // A missing value is stored as 0.0.
        if (previousSessionLoaded.add(adType)) {
            previousSessionShown[adType] = lastSessionEcpmStore.loadShown(adType) ?: 0.0
            previousSessionCached[adType] = lastSessionEcpmStore.loadCached(adType) ?: 0.0
        }
        (previousSessionShown[adType] ?: 0.0) to (previousSessionCached[adType] ?: 0.0)
    }

    /**
     * Static ECPM-by-region fallback for [adType]: the current region's value,
     * else the default. Disabled resolves to `0`.
     */
    private fun staticRegionEcpm(adType: AdType): Double {
        val fallback = configFor(adType).defaultBaseEcpmConfig.staticEcpmFallbackConfig
        if (!fallback.enabled) return 0.0
        // The region is upper-cased with the root locale, so "us" matches a "US" key. A null or
        // blank region goes straight to the default.
        val region = regionProvider()?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
        // A region with no entry in byRegion also falls back to defaultEcpm.
        return region?.let { fallback.byRegion[it] } ?: fallback.defaultEcpm
    }

    // =========================================================================
    // Player-value floor (EcpmUserFloorConfig)
    // =========================================================================

    /**
     * Append [ecpm] to the rolling per-type shown-ECPM history when the player-
     * value feature is enabled, trimming the list to the configured
     * `listSize` and persisting it. A no-op when [EcpmUserFloorConfig] is
     * disabled.
     */
    private fun appendToUserFloorHistory(adType: AdType, ecpm: Double) {
        val fc = configFor(adType).ecpmUserFloorConfig
        if (!fc.enabled) return
        // A configured listSize of 0 or below still keeps one entry.
        val capacity = fc.listSize.coerceAtLeast(1)
        synchronized(historyLock) {
            val list = ensureLoaded(adType)
            list.add(ecpm)
            // The oldest entries are dropped first. For example, with capacity 3, adding 4 to [1,
            // 2, 3] gives [2, 3, 4].
            while (list.size > capacity) list.removeAt(0)
            // Saves a copy of the trimmed list, so the stored list is not the live list that later
            // calls change.
            ecpmUserFloorStore.save(adType, list.toList())
        }
    }

    /**
     * Compute the player-value floor for [adType], or `null` when disabled.
     *
     * For [AdType.INTERSTITIAL] the floor is `min(interstitialFloor, rewardedFloor)`,
     * both computed with the interstitial config; a missing term counts as 0.
     */
    private fun computePlayerValueFloor(adType: AdType): Double? {
        val fc = configFor(adType).ecpmUserFloorConfig
        if (!fc.enabled) return null
        val own = playerValueFloorFor(adType, fc)
        // Every type except interstitial uses only its own history.
        if (adType != AdType.INTERSTITIAL) return own
        val rewarded = playerValueFloorFor(AdType.REWARDED, fc)
        // A null term counts as 0.0, so if either history yields no floor the combined player
        // floor becomes 0.0.
        return minOf(own ?: 0.0, rewarded ?: 0.0)
    }

    /**
     * The single-type player-value floor for [adType]'s history under [fc], as
     * computed by [EcpmUserFloorComputer].
     */
    private fun playerValueFloorFor(adType: AdType, fc: EcpmUserFloorConfig): Double? {
        val history = synchronized(historyLock) {
            // The history is copied under the lock so that computing the floor does not hold the
            // lock.
            ensureLoaded(adType).toList()
        }
        return EcpmUserFloorComputer.computeFloor(
            history,
            fc.percentile.coerceIn(0, 100) / 100.0,
            fc.minHistory.coerceAtLeast(1),
            fc.minShowPercentage,
        )
    }

    /** Lazily load [adType]'s persisted history the first time it is touched. */
    private fun ensureLoaded(adType: AdType): MutableList<Double> {
        // The caller must hold historyLock. The store is read only the first time a type is
        // touched.
        if (historyLoaded.add(adType)) {
            ecpmHistory[adType] = ecpmUserFloorStore.load(adType).toMutableList()
        }
        // Returns the list that was just loaded, or an empty list if none exists. Callers change
        // this list in place.
        return ecpmHistory.getOrPut(adType) { mutableListOf() }
    }
}
