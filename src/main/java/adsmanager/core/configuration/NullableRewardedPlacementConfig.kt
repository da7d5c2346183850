/*
 * Per-placement rewarded overrides: every field is nullable, and toConfig fills each null from
 * the global rewarded placement config.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Mirrors the rewarded placement fields one for one, each defaulting to null so that an absent or
 * explicit-null key keeps the global value. Its only rewarded-specific field is
 * enableFallbackToInterstitial.
 */
@Serializable
data class NullableRewardedPlacementConfig(
    val enabled: Boolean? = null,
    val maxImpressionsPerDay: Int? = null,
    val maxImpressionsPerDayEnabled: Boolean? = null,
    val enabledOnFirstSession: Boolean? = null,
    val enabledForPayingUser: Boolean? = null,
    val triggerWhenBackFromBackground: Boolean? = null,
    val minTimeOnBackground: Int? = null,
    val minIntervalBetweenImpressions: Int? = null,
    val shouldResetImpressionTimer: Boolean? = null,
    val enableTimerBetweenImpressions: Boolean? = null,
    val adTypeSwapConfig: AdSwapConfig? = null,
    val backToBackConfig: BackToBackConfig? = null,
    val enableFallbackToInterstitial: Boolean? = null,
    val delayToShowAd: Int? = null,
    val forceCloseEnabled: Boolean? = null,
    val forceCloseDelaySeconds: Int? = null,
    val forceCloseBlockedAdNetworkNames: List<String>? = null,
) {
    /**
     * Resolves each field with ?:, and only null falls through, so an override of false or 0 still
     * wins. For example, maxImpressionsPerDay = 0 with the global at 10 gives 0, while null gives
     * 10. adTypeSwapConfig and backToBackConfig are swapped in as whole objects, so a partial
     * nested override inherits nothing from the global nested values. Every constructor argument
     * is named, so a new RewardedPlacementConfig field left out here would take its declared
     * default, not the global value.
     */
    fun toConfig(global: RewardedPlacementConfig): RewardedPlacementConfig = RewardedPlacementConfig(
        enabled = enabled ?: global.enabled,
        maxImpressionsPerDay = maxImpressionsPerDay ?: global.maxImpressionsPerDay,
        maxImpressionsPerDayEnabled = maxImpressionsPerDayEnabled ?: global.maxImpressionsPerDayEnabled,
        enabledOnFirstSession = enabledOnFirstSession ?: global.enabledOnFirstSession,
        enabledForPayingUser = enabledForPayingUser ?: global.enabledForPayingUser,
        triggerWhenBackFromBackground = triggerWhenBackFromBackground ?: global.triggerWhenBackFromBackground,
        minTimeOnBackground = minTimeOnBackground ?: global.minTimeOnBackground,
        minIntervalBetweenImpressions = minIntervalBetweenImpressions ?: global.minIntervalBetweenImpressions,
        shouldResetImpressionTimer = shouldResetImpressionTimer ?: global.shouldResetImpressionTimer,
        enableTimerBetweenImpressions = enableTimerBetweenImpressions ?: global.enableTimerBetweenImpressions,
        adTypeSwapConfig = adTypeSwapConfig ?: global.adTypeSwapConfig,
        backToBackConfig = backToBackConfig ?: global.backToBackConfig,
        enableFallbackToInterstitial = enableFallbackToInterstitial ?: global.enableFallbackToInterstitial,
        delayToShowAd = delayToShowAd ?: global.delayToShowAd,
        forceCloseEnabled = forceCloseEnabled ?: global.forceCloseEnabled,
        forceCloseDelaySeconds = forceCloseDelaySeconds ?: global.forceCloseDelaySeconds,
        forceCloseBlockedAdNetworkNames = forceCloseBlockedAdNetworkNames ?: global.forceCloseBlockedAdNetworkNames,
    )
}
