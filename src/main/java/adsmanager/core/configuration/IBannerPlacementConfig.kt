/*
 * The settings of a banner placement that the banner controller reads.
 */
package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerFormat
import adsmanager.core.api.BannerSpanFamily

/**
 * Declares only read-only properties with no defaults or logic, so each implementing class
 * supplies every value.
 */
interface IBannerPlacementConfig {
    val enabled: Boolean
    val enableAutomaticDisplay: Boolean
    val automaticPosition: BannerAutoPosition
    val enabledOnFirstSession: Boolean
    val enabledForPayingUser: Boolean
    val avoidTappableInsets: Boolean
    val sideBannerUnderCutout: Boolean
    val sideBannerEdgeGap: Double
    val bannerEdgeGap: Double
    val bannerHeightDp: Double
    val cornerWidthCapFraction: Double
    /**
     * fullEdgeSpanFamily and bannerFormat are the only nullable members, so an implementation may
     * leave either unset while every other setting must have a value.
     */
    val fullEdgeSpanFamily: BannerSpanFamily?
    val pauseAutoRefreshDuringFullScreenAds: Boolean
    val edgeMarginPoints: Double
    val edgeMarginPixels: Double
    val bannerFormat: BannerFormat?
    val showDelaySeconds: Double
}
