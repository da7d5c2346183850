/*
 * Holds the serializable ad-serving settings and works out the settings that apply to each
 * placement and format. Every field has a default, so a partial payload still decodes. The
 * per-placement maps hold nullable overrides, and each one is merged with the matching global
 * placement config through toConfig. A placement name with no entry gets the global config itself.
 * Bid floors follow the same rule: a per-format override wins over the global bidFloorConfig, and
 * banner never has an override. Idle interstitial placements come from the same interstitial
 * override map, filtered and sorted for triggering.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Decoding always uses the primary constructor's defaults. A payload without mediation therefore
 * gets NONE, not the LEVEL_PLAY that the secondary constructor picks.
 */
@Serializable
data class WildAdsConfig(
    /**
     * Defines which mediation provider will be used
     */
    val mediation: MediationId = MediationId.NONE,

    val logLevel: LogLevel = LogLevel.ERROR,

    /**
     * Cache configurations
     */
    val cacheConfig: CacheConfig? = null,

    /**
     * Event caching configurations
     */
    val cacheEventsConfig: CacheEventsConfig = CacheEventsConfig(),

    /**
     * Optional configurations for tracking
     */
    val trackSingularRevenue: Boolean = true,
    val trackFirebaseAnalytics: Boolean = true,
    val trackFacebookAdRevenue: Boolean = false,

    val viewInterruptEnabled: Boolean = true,

    /**
     * Master switch for ads
     */
    val enabled: Boolean = true,

    /**
     * Filters for analytics events
     */
    val analyticsBlacklist: List<String> = emptyList(),
    val analyticsLibSuffixList: List<String> = emptyList(),

    /**
     * Configurations related to the ad memory system
     */
    val memoryConfig: MemoryConfig = MemoryConfig(false),

    /**
     * Global bid floor settings, used for every format without an override
     */
    val bidFloorConfig: BidFloorConfig = BidFloorConfig(false),

    /**
     * Signal telemetry configurations
     */
    val telemetryConfig: TelemetryConfig = TelemetryConfig(),

    /**
     * SDK initialization configurations
     */
    val initConfig: InitConfig = InitConfig(),

    /**
     * Remote config refresh configurations
     */
    val configRefreshConfig: ConfigRefreshConfig = ConfigRefreshConfig(),

    /**
     * Optional per-format bid floor overrides. When present for a format, it replaces
     * [bidFloorConfig] for that format. Leave null to use [bidFloorConfig] for all formats.
     */
    val interstitialBidFloorConfig: BidFloorConfig? = null,
    val rewardedBidFloorConfig: BidFloorConfig? = null,

    /**
     * Banner-specific bid-floor settings
     */
    val bannerBidFloorConfig: BannerBidFloorConfig = BannerBidFloorConfig(),

    /**
     * Bid-ceiling settings
     */
    val bidCeilingConfig: BidCeilingConfig = BidCeilingConfig(),

    /**
     * Optional eCPM multiplier
     */
    val ecpmMultiplierConfig: EcpmMultiplierConfig? = null,

    val apsConfig: ApsConfig? = null,

    val neftaConfig: NeftaConfig? = null,

    val appHarbrConfig: AppHarbrConfig? = null,

    /**
     * Impression trigger configurations
     */
    val impressionTriggerConfig: ImpressionTriggerConfig = ImpressionTriggerConfig(),

    val privacyConfig: PrivacyConfig = PrivacyConfig(),

    val adQualityConfig: AdQualityConfig = AdQualityConfig(),

    val levelPlayConfig: LevelPlayConfig? = null,

    val maxConfig: MaxConfig? = null,

    val testMediationConfig: WildMediationConfig? = null,

    // Placement configurations
    val globalInterstitialPlacementConfig: InterstitialPlacementConfig = InterstitialPlacementConfig(),
    val globalRewardedPlacementConfig: RewardedPlacementConfig = RewardedPlacementConfig(),
    val globalBannerPlacementConfig: BannerPlacementConfig = BannerPlacementConfig(),

    val interstitialPlacementConfigs: Map<String, NullableInterstitialPlacementConfig> = emptyMap(),
    val rewardedPlacementConfigs: Map<String, NullableRewardedPlacementConfig> = emptyMap(),
    val bannerPlacementConfigs: Map<String, NullableBannerPlacementConfig> = emptyMap(),

    val adNetworksBlockedFromStrategies: Map<String, List<String>> = emptyMap(),

    val storeReviewGuardConfig: StoreReviewGuardConfig = StoreReviewGuardConfig(),

    val costAdjustedConfig: CostAdjustedConfig = CostAdjustedConfig(),

    /**
     * High-value ad configurations
     */
    val highValueAdConfig: HighValueAdConfig = HighValueAdConfig(),

    /**
     * Offline-bypass configurations
     */
    val offlineBypassConfig: OfflineBypassConfig = OfflineBypassConfig(),

    /**
     * Runtime-only mediation test mode; not serialized, so it is false on every decoded payload.
     */
    @Transient
    val mediationTestMode: Boolean = false,
) {
    /**
     * Uses [MediationId.LEVEL_PLAY]; when [isTestMode] is true the logging level is
     * [LogLevel.DEBUG], otherwise [LogLevel.ERROR].
     */
    constructor(isTestMode: Boolean = false) : this(
        mediation = MediationId.LEVEL_PLAY,
        logLevel = if (isTestMode) LogLevel.DEBUG else LogLevel.ERROR
    )

    // Resolves one fullscreen placement. If the name has an entry, that override is merged with
    // the format's global config. If it has none, the global config is returned unchanged.
    internal fun getFullscreenSpecificConfig(placement: String, adType: AdType): IFullScreenPlacementConfig {
        return when (adType) {
            AdType.INTERSTITIAL -> {
                val nullableConfig = interstitialPlacementConfigs[placement]
                nullableConfig?.toConfig(globalInterstitialPlacementConfig) ?: globalInterstitialPlacementConfig
            }

            else -> {
                // Every ad type other than INTERSTITIAL lands here, BANNER included, so a call
                // with BANNER returns a rewarded placement config.
                val nullableConfig = rewardedPlacementConfigs[placement]
                nullableConfig?.toConfig(globalRewardedPlacementConfig) ?: globalRewardedPlacementConfig
            }
        }
    }

    /**
     * Interstitial placements declared for idle triggering, ordered by idle
     * duration ascending.
     */
    internal fun idleInterstitialPlacements(): List<IdlePlacement> =
        interstitialPlacementConfigs
            .filterValues { it.triggerWhenIdle == true }
            .map { (name, config) ->
                IdlePlacement(
                    placementId = name,
                    idleSeconds = config.idleSeconds
                        ?: InterstitialPlacementConfig().idleSeconds,
                    pausesWhileTouching = config.idlePausesWhileTouching ?: true,
                )
            }
            .filter { it.idleSeconds in 1..86_400 }
            .sortedBy { it.idleSeconds }

    // Follows the same lookup-or-global rule for banners. An unknown placement name returns
    // globalBannerPlacementConfig itself.
    internal fun getSpecificBannerConfig(placement: String): IBannerPlacementConfig {
        val nullableConfig = bannerPlacementConfigs[placement]
        return nullableConfig?.toConfig(globalBannerPlacementConfig) ?: globalBannerPlacementConfig
    }

    // Builds the merged config for every placement that has an override for the format. Placements
    // without an override are not in the result, so callers must fall back to the global config
    // for those. The map is empty when no overrides exist. As in the single lookup,
    // non-interstitial types read the rewarded map.
    internal fun getFullscreenSpecificConfigs(adType: AdType): Map<String, IFullScreenPlacementConfig> {
        return when (adType) {
            AdType.INTERSTITIAL -> {
                interstitialPlacementConfigs.mapValues { (_, nullableConfig) ->
                    nullableConfig.toConfig(globalInterstitialPlacementConfig)
                }
            }

            else -> {
                rewardedPlacementConfigs.mapValues { (_, nullableConfig) ->
                    nullableConfig.toConfig(globalRewardedPlacementConfig)
                }
            }
        }
    }

    // Banner counterpart of getFullscreenSpecificConfigs. It is public and returns the concrete
    // BannerPlacementConfig rather than the interface, so toConfig here must produce that type.
    fun getSpecificBannerConfigs(): Map<String, BannerPlacementConfig> {
        return bannerPlacementConfigs.mapValues { (_, nullableConfig) ->
            nullableConfig.toConfig(globalBannerPlacementConfig)
        }
    }

    /**
     * The effective bid-floor configuration for [adType]: the per-format override where
     * set, otherwise the global [bidFloorConfig]. Banner has no override — it uses the
     * global config.
     */
    fun bidFloorConfigFor(adType: AdType): BidFloorConfig {
        // Example: if interstitialBidFloorConfig is set and rewardedBidFloorConfig is null,
        // INTERSTITIAL gets its override, while REWARDED and BANNER both get bidFloorConfig. The
        // when is exhaustive, so adding an AdType entry forces a decision here.
        val override = when (adType) {
            AdType.INTERSTITIAL -> interstitialBidFloorConfig
            AdType.REWARDED -> rewardedBidFloorConfig
            AdType.BANNER -> null
        }
        return override ?: bidFloorConfig
    }

    /**
     * The formats that have a per-format bid-floor override — exactly the formats
     * [bidFloorConfigFor] treats differently from the global config.
     */
    fun overriddenBidFloorAdTypes(): List<AdType> = AdType.entries.filter { adType ->
        val override = when (adType) {
            // This mapping must stay in step with the one in bidFloorConfigFor. If the two
            // diverge, this list would report overrides the lookup ignores, or miss ones it
            // applies.
            AdType.INTERSTITIAL -> interstitialBidFloorConfig
            AdType.REWARDED -> rewardedBidFloorConfig
            AdType.BANNER -> null
        }
        // The result follows AdType.entries order and is empty when neither override is set.
        override != null
    }

    /**
     * The effective ad-serving cache configuration; a missing [cacheConfig] falls back
     * to the [CacheConfig] defaults.
     */
    fun effectiveCacheConfig(): CacheConfig =
        cacheConfig ?: CacheConfig()
}
