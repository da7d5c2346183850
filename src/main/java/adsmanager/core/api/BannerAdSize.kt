/*
 * A shown banner's creative size, its displayed size and where it sits.
 */
package adsmanager.core.api

data class BannerAdSize(val creative: BannerDimensions, val displayed: BannerDimensions, val offset: BannerOffset)
