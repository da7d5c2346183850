/*
 * A pixel frame inside the game's view where a hosted banner is placed.
 */
package adsmanager.core.api

data class HostedBannerFrame(val x: Int, val y: Int, val width: Int, val height: Int)
