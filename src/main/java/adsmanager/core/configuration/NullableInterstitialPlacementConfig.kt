/*
 * Per-placement interstitial overrides: every field is nullable, and toConfig fills each null from
 * the global interstitial placement config.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload that names only a few keys overrides only those. An
 * absent key and one sent as explicit null decode the same way, and both fall through to the
 * global value. Beyond the shared full-screen fields, this override carries the interstitial-only
 * ones: fallback to rewarded, prefer-rewarded-over-back-to-back, and the three idle-trigger
 * settings.
 */
@Serializable
data class NullableInterstitialPlacementConfig(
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
    val enableFallbackToRewarded: Boolean? = null,
    val preferRewardedOverBackToBackConfig: PreferRewardedOverBackToBackConfig? = null,
    val delayToShowAd: Int? = null,
    val forceCloseEnabled: Boolean? = null,
    val forceCloseDelaySeconds: Int? = null,
    val forceCloseBlockedAdNetworkNames: List<String>? = null,
    val triggerWhenIdle: Boolean? = null,
    val idleSeconds: Int? = null,
    val idlePausesWhileTouching: Boolean? = null,
) {
    /**
     * Builds a new config field by field with ?:, so each non-null override wins and each null
     * takes the global value. For example, enabled = false with every other field null gives the
     * global config with only enabled turned off. Nested objects such as adTypeSwapConfig and
     * backToBackConfig are replaced whole, not merged. An override AdSwapConfig must carry its own
     * enabled, which has no default, and its other fields then come from AdSwapConfig's defaults
     * rather than from the global one. Arguments are passed by name, so an
     * InterstitialPlacementConfig field left out here would take its declared default instead of
     * the global value.
     */
    fun toConfig(global: InterstitialPlacementConfig): InterstitialPlacementConfig = InterstitialPlacementConfig(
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
        enableFallbackToRewarded = enableFallbackToRewarded ?: global.enableFallbackToRewarded,
        preferRewardedOverBackToBackConfig = preferRewardedOverBackToBackConfig ?: global.preferRewardedOverBackToBackConfig,
        delayToShowAd = delayToShowAd ?: global.delayToShowAd,
        forceCloseEnabled = forceCloseEnabled ?: global.forceCloseEnabled,
        forceCloseDelaySeconds = forceCloseDelaySeconds ?: global.forceCloseDelaySeconds,
        forceCloseBlockedAdNetworkNames = forceCloseBlockedAdNetworkNames ?: global.forceCloseBlockedAdNetworkNames,
        triggerWhenIdle = triggerWhenIdle ?: global.triggerWhenIdle,
        idleSeconds = idleSeconds ?: global.idleSeconds,
        idlePausesWhileTouching = idlePausesWhileTouching ?: global.idlePausesWhileTouching,
    )
}
