package adsmanager.core.utils

import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerPosition
import adsmanager.core.api.BannerSpanFamily

import android.app.Activity
import android.content.res.Configuration
import android.view.Surface

/**
 * Resolves where the banner sits. The fixed positions map one to one; the automatic ones pick the
 * edge away from the camera side: TOP_BOTTOM is the bottom edge (the top one when the device is
 * upside down), LEFT_RIGHT is a side in landscape (right when the device top points left, left
 * otherwise) and the top-right corner in portrait.
 */
object BannerPositioner {
    fun isSide(position: BannerPosition): Boolean = position == BannerPosition.LEFT || position == BannerPosition.RIGHT

    fun isCorner(position: BannerPosition): Boolean =
        position == BannerPosition.TOP_LEFT || position == BannerPosition.TOP_RIGHT

    @Suppress("DEPRECATION")
    fun getBannerPosition(activity: Activity, position: BannerAutoPosition): BannerPosition {
        val rotation = activity.windowManager.defaultDisplay.rotation
        return when (position) {
            BannerAutoPosition.TOP -> BannerPosition.TOP
            BannerAutoPosition.BOTTOM -> BannerPosition.BOTTOM
            BannerAutoPosition.LEFT -> BannerPosition.LEFT
            BannerAutoPosition.RIGHT -> BannerPosition.RIGHT
            BannerAutoPosition.TOP_BOTTOM ->
                if (rotation == Surface.ROTATION_180) BannerPosition.TOP else BannerPosition.BOTTOM
            BannerAutoPosition.LEFT_RIGHT -> when {
                activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE -> BannerPosition.TOP_RIGHT
                rotation == Surface.ROTATION_90 -> BannerPosition.RIGHT
                else -> BannerPosition.LEFT
            }
        }
    }

    /**
     * The span, in px, an adaptive banner may take along its edge of a [width] x [height] screen:
     * the height for a side banner, the width otherwise. SHORT_EDGE keeps it within the screen's
     * shorter side.
     */
    fun adaptiveSpan(width: Int, height: Int, position: BannerPosition, fullEdgeSpanFamily: BannerSpanFamily?): Int {
        val edge = if (isSide(position)) height else width
        return if (fullEdgeSpanFamily == BannerSpanFamily.SHORT_EDGE) minOf(edge, width, height) else edge
    }
}
