/*
 * Merges per-placement banner overrides onto a global BannerPlacementConfig. Every property is
 * nullable and defaults to null, so a serialized override only needs the keys it changes. toConfig
 * is a pure merge: it reads the global config it is given and builds a new BannerPlacementConfig
 * without changing either input. Almost every field is resolved on its own, with the override
 * winning whenever it is non-null. The two edge margins are the exception and are resolved
 * together as a pair.
 */
package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerFormat
import adsmanager.core.api.BannerSpanFamily

import kotlinx.serialization.Serializable

/**
 * Fully nullable mirror of [BannerPlacementConfig]. Non-null fields replace the corresponding
 * global values, null fields fall through.
 */
@Serializable
public data class NullableBannerPlacementConfig(
    val enabled: Boolean? = null,
    val enableAutomaticDisplay: Boolean? = null,
    val automaticPosition: BannerAutoPosition? = null,
    val enabledOnFirstSession: Boolean? = null,
    val enabledForPayingUser: Boolean? = null,
    val avoidTappableInsets: Boolean? = null,
    val sideBannerUnderCutout: Boolean? = null,
    val sideBannerEdgeGap: Double? = null,
    val bannerEdgeGap: Double? = null,
    val bannerHeightDp: Double? = null,
    val cornerWidthCapFraction: Double? = null,
    val fullEdgeSpanFamily: BannerSpanFamily? = null,
    val pauseAutoRefreshDuringFullScreenAds: Boolean? = null,
    val edgeMarginPoints: Double? = null,
    val edgeMarginPixels: Double? = null,
    val bannerFormat: BannerFormat? = null,
    val showDelaySeconds: Double? = null,
    val adaptiveBanner: Boolean? = null,
) {
    /**
     * Resolves this config into a full [BannerPlacementConfig], using the supplied
     * global config as fall-through for any null field.
     */
    public fun toConfig(globalBannerPlacementConfig: BannerPlacementConfig): BannerPlacementConfig {
        // Edge margins are overridden as a pair: if either is set, the unset one becomes 0.
        val hasEdgeMarginOverride = edgeMarginPoints != null || edgeMarginPixels != null
        // Only null falls through to the global value, so an explicit false or 0.0 in the override
        // still wins. For example, enabled = false with a global enabled = true resolves to false.
        return BannerPlacementConfig(
            enabled = enabled ?: globalBannerPlacementConfig.enabled,
            enableAutomaticDisplay = enableAutomaticDisplay ?: globalBannerPlacementConfig.enableAutomaticDisplay,
            automaticPosition = automaticPosition ?: globalBannerPlacementConfig.automaticPosition,
            enabledOnFirstSession = enabledOnFirstSession ?: globalBannerPlacementConfig.enabledOnFirstSession,
            enabledForPayingUser = enabledForPayingUser ?: globalBannerPlacementConfig.enabledForPayingUser,
            avoidTappableInsets = avoidTappableInsets ?: globalBannerPlacementConfig.avoidTappableInsets,
            sideBannerUnderCutout = sideBannerUnderCutout ?: globalBannerPlacementConfig.sideBannerUnderCutout,
            sideBannerEdgeGap = sideBannerEdgeGap ?: globalBannerPlacementConfig.sideBannerEdgeGap,
            bannerEdgeGap = bannerEdgeGap ?: globalBannerPlacementConfig.bannerEdgeGap,
            bannerHeightDp = bannerHeightDp ?: globalBannerPlacementConfig.bannerHeightDp,
            cornerWidthCapFraction = cornerWidthCapFraction ?: globalBannerPlacementConfig.cornerWidthCapFraction,
            fullEdgeSpanFamily = fullEdgeSpanFamily ?: globalBannerPlacementConfig.fullEdgeSpanFamily,
            pauseAutoRefreshDuringFullScreenAds = pauseAutoRefreshDuringFullScreenAds
                ?: globalBannerPlacementConfig.pauseAutoRefreshDuringFullScreenAds,
            edgeMarginPoints = when {
                // With edgeMarginPixels = 12.0 and edgeMarginPoints = null, this yields points 0.0
                // and pixels 12.0, and both global margins are ignored. The result therefore never
                // combines one margin from the override with the other from the global config.
                hasEdgeMarginOverride -> edgeMarginPoints ?: 0.0
                else -> globalBannerPlacementConfig.edgeMarginPoints
            },
            edgeMarginPixels = when {
                // When both margins are null, both come from the global config. When both are set,
                // both override values are kept as they are.
                hasEdgeMarginOverride -> edgeMarginPixels ?: 0.0
                else -> globalBannerPlacementConfig.edgeMarginPixels
            },
            bannerFormat = bannerFormat ?: globalBannerPlacementConfig.bannerFormat,
            showDelaySeconds = showDelaySeconds ?: globalBannerPlacementConfig.showDelaySeconds,
            adaptiveBanner = adaptiveBanner ?: globalBannerPlacementConfig.adaptiveBanner,
        )
    }
}
