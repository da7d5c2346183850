/*
 * An interstitial placement that shows when the user has been idle for idleSeconds.
 */
package adsmanager.core.configuration

data class IdlePlacement(
    val placementId: String,
    val idleSeconds: Int,
    val pausesWhileTouching: Boolean,
)
