/*
 * Holds per-ad-unit bid ceiling settings built from each served configuration, plus eCPM
 * observations reported per ad type, and answers ceiling queries from them. Both
 * onMediationResolved and onConfigurationChanged must have run before calculateBidCeiling or
 * getParams return anything. Until then the mediation is null or the map is empty. The record
 * methods feed three concurrent maps that only the MULTIPLIER path reads. A configuration change
 * swaps the whole ceiling map in one volatile assignment and then runs three passes that only log
 * or report.
 */
package adsmanager.core.internal

import adsmanager.core.analytics.BidCeilingParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.BidCeilingAlgorithm
import adsmanager.core.configuration.BidCeilingBaseEcpm
import adsmanager.core.configuration.BidCeilingConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.utils.WildLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Client-side MAX bid ceiling engine. Resolves a per-ad-unit [BidCeilingConfig] and
 * computes the ceiling for a load.
 *
 * Two algorithms:
 * - MULTIPLIER: ceiling = `multiplier *` the [BidCeilingBaseEcpm] observation; no ceiling
 *   while no positive observation exists yet.
 * - ABSOLUTE: ceiling = `fixedValue`, independent of any eCPM observation. A value below
 *   [MIN_PLAUSIBLE_FIXED_VALUE] is reported as invalid in [onConfigurationChanged].
 *
 * Observation stores are keyed by [AdType]. Acts only when [resolvedMediation] is MAX.
 */
internal class BidCeilingCalculator(
    private val analytics: IAnalyticsReporter? = null,
) : IBidCeilingCalculator {

    // The mediation resolved for the served configuration. Null before resolution,
    // which withholds the ceiling.
    @Volatile
    private var resolvedMediation: MediationId? = null

    // Per-ad-unit resolved ceilings. Replaced on configuration change.
    @Volatile
    private var bidCeilings: Map<String, BidCeilingConfig> = emptyMap()

    // First positive cached ad eCPM per ad type (putIfAbsent).
    private val firstCachedAdEcpm = ConcurrentHashMap<AdType, Double>()

    // Last cached ad eCPM per ad type, overwritten on every cached ad.
    private val lastCachedCeilingEcpm = ConcurrentHashMap<AdType, Double>()

    // Last positive paid eCPM per ad type; used for MULTIPLIER + baseEcpm=LAST_PAID.
    private val lastPaidAdEcpm = ConcurrentHashMap<AdType, Double>()

    /**
     * Records the mediation resolved for the served configuration. The ceiling acts
     * only for [MediationId.MAX].
     */
    override fun onMediationResolved(mediationId: MediationId) {
        // This may arrive before or after a configuration. The config-invalid reports use whatever
        // value is current at that moment.
        resolvedMediation = mediationId
    }

    /**
     * Resolves each ad unit's effective ceiling from the served [newConfig] via
     * [BidCeilingAdUnitOverride.toConfig], then emits the config-validation warnings.
     */
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        val section = newConfig.bidCeilingConfig
        // A disabled section yields an empty map, so every lookup misses and both queries return
        // null. Otherwise each unit's entry is built from its override together with the section.
        bidCeilings = if (!section.enabled) emptyMap()
            else section.adUnits.mapValues { (_, unit) -> unit.toConfig(section) }
        // The checks run after the assignment, so they see the freshly resolved map. None of them
        // changes it.
        warnOnUnknownBidCeilingAdUnits(newConfig)
        warnOnInertLastPaidBidCeiling(newConfig, bidCeilings)
        reportImplausibleFixedValues(section, bidCeilings)
    }

    /**
     * The ceiling for the ad unit, or null when there is none. An absent entry, a
     * disabled entry, or a non-MAX [resolvedMediation] all withhold it.
     * - ABSOLUTE: `fixedValue` when `> 0`.
     * - MULTIPLIER: `multiplier *` the resolved `baseEcpm` observation, or null when the
     *   multiplier is not positive or no observation exists yet.
     *
     * @param adType the ad type observed eCPM was cached under.
     * @param adUnitId the ad unit being loaded; keys the per-unit entry in [bidCeilings].
     */
    override fun calculateBidCeiling(adType: AdType, adUnitId: String): Double? {
        // This is checked first, so configured units produce nothing under any other mediation.
        if (resolvedMediation != MediationId.MAX) return null
        val cfg = bidCeilings[adUnitId] ?: return null
        if (!cfg.enabled) return null
        return when (cfg.algorithm) {
            // Example: a fixedValue of 5.0 returns 5.0, while 0.0 or a negative value returns
            // null.
            BidCeilingAlgorithm.ABSOLUTE -> cfg.fixedValue.takeIf { it > 0.0 }
            // Example: with cached eCPMs of 3.0 then 4.0 and a multiplier of 1.5, FIRST_CACHED
            // gives 4.5 and LAST_CACHED gives 6.0.
            BidCeilingAlgorithm.MULTIPLIER ->
                if (cfg.multiplier <= 0.0) null
                else baseEcpmObservation(adType, cfg.baseEcpm)?.let { it * cfg.multiplier }
        }
    }

    /**
     * The analytics params for the ad unit's resolved ceiling config, or null when
     * mediation is not MAX or the ad unit has no entry.
     */
    override fun getParams(adUnitId: String): BidCeilingParams? {
        if (resolvedMediation != MediationId.MAX) return null
        // The elvis return inside the argument exits before BidCeilingParams is built for an
        // unknown unit. A disabled entry still produces params.
        return BidCeilingParams(bidCeilings[adUnitId] ?: return null)
    }

    // Records a cached ad's eCPM; only a positive value can seed the first-cached stash.
    override fun recordCeilingEcpmCached(adType: AdType, ecpm: Double) {
        // This overwrite also stores zero or negative values. Such a value hides the earlier
        // positive one from LAST_CACHED until another positive value arrives.
        lastCachedCeilingEcpm[adType] = ecpm
        if (ecpm > 0.0) {
            // The first positive value is kept for the life of the instance, because configuration
            // changes do not clear any observation map.
            firstCachedAdEcpm.putIfAbsent(adType, ecpm)
        }
    }

    // Records the latest paid eCPM when positive.
    override fun recordLatestECPMPaid(adType: AdType, ecpm: Double) {
        if (ecpm > 0.0) lastPaidAdEcpm[adType] = ecpm
    }

    /**
     * The observation a MULTIPLIER ceiling multiplies for [adType], per [BidCeilingBaseEcpm].
     * Null when none has arrived yet or it is not positive.
     */
    private fun baseEcpmObservation(adType: AdType, baseEcpm: BidCeilingBaseEcpm): Double? {
        val cached = when (baseEcpm) {
            BidCeilingBaseEcpm.FIRST_CACHED -> firstCachedAdEcpm[adType]
            BidCeilingBaseEcpm.LAST_CACHED -> lastCachedCeilingEcpm[adType]
            BidCeilingBaseEcpm.LAST_PAID -> lastPaidAdEcpm[adType]
        }
        // The positivity check only matters for LAST_CACHED, the one store that can hold
        // non-positive values.
        if (cached != null && cached > 0.0) return cached
        return null
    }

    // An enabled ABSOLUTE fixedValue below MIN_PLAUSIBLE_FIXED_VALUE likely is
    // per-impression revenue put in the CPM field. Logs and reports `configInvalid`.
    private fun reportImplausibleFixedValues(
        servedConfig: BidCeilingConfig,
        resolvedCeilings: Map<String, BidCeilingConfig>,
    ) {
        // Entries inheriting the top-level fixedValue share one field, so it is reported once.
        var inheritedReported = false
        for ((adUnitId, entry) in resolvedCeilings) {
            if (!entry.enabled || entry.algorithm != BidCeilingAlgorithm.ABSOLUTE) continue
            val fixedValue = entry.fixedValue
            // Only values strictly between 0 and the threshold are flagged. For example, 0.05 is
            // reported, while 0.1 and 0 are not. Zero already means no ceiling in
            // calculateBidCeiling.
            if (fixedValue <= 0.0 || fixedValue >= MIN_PLAUSIBLE_FIXED_VALUE) continue
            // An override containing fixedValue is the culprit when present, else the
            // top-level fixedValue the entry inherited.
            val inherited = servedConfig.adUnits[adUnitId]?.fixedValue == null
            // A missing override and an override whose fixedValue is null both count as inherited.
            if (inherited) {
                // Later units carrying the same inherited value are skipped once it has been
                // reported.
                if (inheritedReported) continue
                inheritedReported = true
                WildLogger.log(
                    "[Config] bid ceiling fixed value is below a plausible eCPM and may be per-impression revenue " +
                        "field=bidCeilingConfig.fixedValue",
                    LogLevel.ERROR,
                )
                // If configuration arrives before mediation is resolved, mediationId is sent as an
                // empty string.
                analytics?.configInvalid(
                    mediation = resolvedMediation?.toString().orEmpty(),
                    field = "bidCeilingConfig.fixedValue",
                    value = fixedValue.toString(),
                    reason = "fixed_value_below_plausible_ecpm",
                )
            } else {
                // Overrides are reported once per unit, with the unit id in the field path, so
                // each bad override can be located.
                WildLogger.log(
                    "[Config] bid ceiling fixed value is below a plausible eCPM and may be per-impression revenue " +
                        "field=bidCeilingConfig.adUnits.$adUnitId.fixedValue",
                    LogLevel.ERROR,
                )
                analytics?.configInvalid(
                    mediation = resolvedMediation?.toString().orEmpty(),
                    field = "bidCeilingConfig.adUnits.$adUnitId.fixedValue",
                    value = fixedValue.toString(),
                    reason = "fixed_value_below_plausible_ecpm",
                )
            }
        }
    }

    // Warns about overrides keyed to ad units that are not in maxConfig.
    private fun warnOnUnknownBidCeilingAdUnits(newConfig: WildAdsConfig) {
        val overrides = newConfig.bidCeilingConfig.adUnits.keys
        if (overrides.isEmpty()) return
        // Without a maxConfig, or with no known ad units at all, nothing can be judged unknown, so
        // the check is skipped.
        val maxConfig = newConfig.maxConfig ?: return
        val knownAdUnits = (maxConfig.interstitialAdUnits + maxConfig.rewardedAdUnits +
            maxConfig.bannerAdUnits).map { it.adUnitId }.toSet()
        if (knownAdUnits.isEmpty()) return
        overrides.filter { it !in knownAdUnits }.forEach { unknownAdUnit ->
            WildLogger.log(
                "[Config] bid ceiling override references an unknown ad unit ad_unit=$unknownAdUnit",
                LogLevel.WARNING,
            )
        }
    }

    // Without the revenue callback, a MULTIPLIER + LAST_PAID ceiling for interstitial or
    // rewarded never gets a base eCPM; warns once if any such unit is configured.
    private fun warnOnInertLastPaidBidCeiling(
        newConfig: WildAdsConfig,
        resolvedCeilings: Map<String, BidCeilingConfig>,
    ) {
        // With the revenue callback enabled, paid eCPMs are expected to arrive, so no warning is
        // needed.
        if (newConfig.impressionTriggerConfig.useRevenueCallback) return
        val maxConfig = newConfig.maxConfig ?: return
        // Banner units are left out, so only interstitial and rewarded units are checked.
        val gatingAdUnits = maxConfig.interstitialAdUnits + maxConfig.rewardedAdUnits
        // firstOrNull stops at the first matching unit, so at most one warning is logged per
        // configuration change however many units match. The comparison with true turns a missing
        // entry into false.
        val inertUnit = gatingAdUnits
            .map { it.adUnitId }
            .firstOrNull { adUnitId ->
                resolvedCeilings[adUnitId]?.let { cfg ->
                    cfg.enabled &&
                        cfg.algorithm == BidCeilingAlgorithm.MULTIPLIER &&
                        cfg.multiplier > 0.0 &&
                        cfg.baseEcpm == BidCeilingBaseEcpm.LAST_PAID
                } == true
            }
        if (inertUnit != null) {
            WildLogger.log(
                "[Config] bid ceiling base eCPM never resolves for interstitial or rewarded without the revenue callback " +
                    "base_ecpm=LAST_PAID use_revenue_callback=false",
                LogLevel.WARNING,
            )
        }
    }

    /**
     * The constant is internal rather than private, so it can be read elsewhere in the module.
     */
    companion object {
        // ABSOLUTE ceilings below this are treated as implausible CPM values.
        internal const val MIN_PLAUSIBLE_FIXED_VALUE = 0.1
    }
}
