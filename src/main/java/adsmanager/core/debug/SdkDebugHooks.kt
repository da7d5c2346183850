/*
 * Faults and behaviours the debug console arms in a running SDK, and the state it reads back.
 */
package adsmanager.core.debug

import adsmanager.core.configuration.ConfigSource

/**
 * label is the display text used by the debug console; NONE means no behaviour is armed.
 */
enum class ForcedAdBehavior(val label: String) {
    NONE("None"),
    AD_SWAP("Ad swap"),
    BACK_TO_BACK("Back to back"),
    DISPLAY_ERROR("Display error"),
    NOT_WORTH_SHOWING("Not worth showing"),
}

object SdkDebugHooks {
    @Volatile var forceConfigError = false
    @Volatile var forceMediationError = false
    @Volatile var armedAdBehavior = ForcedAdBehavior.NONE
    @Volatile var lastForcedAdBehaviorOutcome: String? = null
}

/**
 * A plain value snapshot: forceConfigError and forceMediationError are copied in, so later changes
 * to SdkDebugHooks do not update it.
 */
data class SdkDebugState(
    val isInitialized: Boolean,
    val isInitializing: Boolean,
    val configSource: ConfigSource,
    val isDegraded: Boolean,
    val ageMs: Long?,
    val isShowingAd: Boolean,
    val playerId: String,
    val mediationId: String,
    val interstitialReady: Boolean,
    val rewardedCached: Boolean,
    val forceConfigError: Boolean,
    val forceMediationError: Boolean,
    val consent: Boolean,
)
