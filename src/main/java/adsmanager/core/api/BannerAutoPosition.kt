/*
 * Where the game asks the global banner to go. LEFT_RIGHT and TOP_BOTTOM let the SDK pick the side
 * of the pair that fits the screen.
 */
package adsmanager.core.api

import kotlinx.serialization.Serializable

@Serializable
enum class BannerAutoPosition { LEFT_RIGHT, TOP, BOTTOM, LEFT, RIGHT, TOP_BOTTOM }
