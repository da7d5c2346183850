/*
 * A shown banner's creative size, its displayed size and where it sits. toUnityArray flattens it
 * for the game: creative, displayed (each width, height, widthPx, heightPx), then offset (x, y,
 * xPx, yPx).
 */
package adsmanager.core.api

data class BannerAdSize(val creative: BannerDimensions, val displayed: BannerDimensions, val offset: BannerOffset) {
    fun toUnityArray(): DoubleArray = doubleArrayOf(
        creative.width, creative.height, creative.widthPx.toDouble(), creative.heightPx.toDouble(),
        displayed.width, displayed.height, displayed.widthPx.toDouble(), displayed.heightPx.toDouble(),
        offset.x, offset.y, offset.xPx.toDouble(), offset.yPx.toDouble(),
    )
}
