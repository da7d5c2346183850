/*
 * The banner position the game wants in portrait and in landscape.
 */
package adsmanager.core.api

data class BannerPositions(val portrait: BannerAutoPosition, val landscape: BannerAutoPosition) {
    companion object {
        fun all(position: BannerAutoPosition): BannerPositions = BannerPositions(position, position)
    }
}
