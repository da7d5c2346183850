/*
 * The fixed banner sizes a placement may ask the mediation for.
 */
package adsmanager.core.api

import kotlinx.serialization.Serializable

@Serializable
enum class BannerFormat { BANNER, LARGE, MEDIUM_RECTANGLE, LEADERBOARD }
