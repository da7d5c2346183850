/*
 * A banner size in dp and in pixels.
 */
package adsmanager.core.api

import kotlin.math.roundToInt

/**
 * width and height are in dp, and widthPx and heightPx are in pixels; the factories below derive
 * one pair from the other.
 */
data class BannerDimensions(val width: Double, val height: Double, val widthPx: Int, val heightPx: Int) {
    companion object {
        val ZERO = BannerDimensions(0.0, 0.0, 0, 0)

        /**
         * Pixels are dp times density, rounded to the nearest whole pixel: 320x50 dp at density
         * 2.75 gives 880x138, since 137.5 rounds up.
         */
        fun ofDp(widthDp: Number, heightDp: Number, density: Float): BannerDimensions =
            BannerDimensions(widthDp.toDouble(), heightDp.toDouble(), (widthDp.toDouble() * density).roundToInt(), (heightDp.toDouble() * density).roundToInt())

        /**
         * Dp is pixels divided by density, left unrounded, so 880 px at density 2.75 gives exactly
         * 320.0 dp.
         */
        fun ofPx(widthPx: Int, heightPx: Int, density: Float): BannerDimensions =
            BannerDimensions(widthPx / density.toDouble(), heightPx / density.toDouble(), widthPx, heightPx)
    }
}
