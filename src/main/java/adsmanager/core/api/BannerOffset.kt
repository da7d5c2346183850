/*
 * A banner's top-left corner on screen, in dp and in pixels.
 */
package adsmanager.core.api

data class BannerOffset(val x: Double, val y: Double, val xPx: Int, val yPx: Int) {
    companion object {
        val ZERO = BannerOffset(0.0, 0.0, 0, 0)

        fun ofPx(xPx: Int, yPx: Int, density: Float): BannerOffset =
            BannerOffset(xPx / density.toDouble(), yPx / density.toDouble(), xPx, yPx)
    }
}
