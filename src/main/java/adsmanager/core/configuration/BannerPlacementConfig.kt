/*
 * Holds the banner placement settings as one immutable value with a default for every field, so a
 * configuration that sets nothing still gives a complete object; it implements
 * IBannerPlacementConfig and adds adaptiveBanner, the one property the interface does not declare.
 */
package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerFormat
import adsmanager.core.api.BannerSpanFamily
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, keys missing from decoded input fall back to these defaults;
 * fullEdgeSpanFamily and bannerFormat stay null unless given.
 */
@Serializable
public data class BannerPlacementConfig(
    override val enabled: Boolean = true,
    override val enableAutomaticDisplay: Boolean = false,
    override val automaticPosition: BannerAutoPosition = BannerAutoPosition.LEFT_RIGHT,
    override val enabledOnFirstSession: Boolean = true,
    override val enabledForPayingUser: Boolean = false,
    override val avoidTappableInsets: Boolean = true,
    override val sideBannerUnderCutout: Boolean = false,
    override val sideBannerEdgeGap: Double = 2.0,
    override val bannerEdgeGap: Double = 0.0,
    override val bannerHeightDp: Double = 50.0,
    override val cornerWidthCapFraction: Double = 1.0,
    override val fullEdgeSpanFamily: BannerSpanFamily? = null,
    override val pauseAutoRefreshDuringFullScreenAds: Boolean = false,
    override val edgeMarginPoints: Double = 0.0,
    override val edgeMarginPixels: Double = 0.0,
    override val bannerFormat: BannerFormat? = null,
    override val showDelaySeconds: Double = 0.0,

    val adaptiveBanner: Boolean = true,
) : IBannerPlacementConfig
