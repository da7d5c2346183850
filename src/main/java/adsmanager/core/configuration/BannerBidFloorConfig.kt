package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Banner bid floor controls.
 *
 * Every field has a default, so a partial configuration still decodes.
 */
@Serializable
data class BannerBidFloorConfig(
    val enabled: Boolean = false,
    val gain: Double = 1.0,
    val decay: Double = 0.90,
    val maxRetries: Int = 5,
    val previousSessionMultiplier: Double = 1.0,
    val displaySeconds: Int = 5,
    val attemptDelaySeconds: Int = 0,
    val retryTimeoutSeconds: Int = 15,
)
