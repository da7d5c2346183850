/*
 * Serializable settings for a default base eCPM, with defaults for every field, exposing the
 * first-attempt gain only when usable.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable
import kotlin.math.abs

@Serializable
data class DefaultBaseEcpmConfig(
    val previousSessionFallback: PreviousSessionFallback = PreviousSessionFallback.LAST_IMPRESSION,
    val previousSessionMultiplier: Double = 1.0,
    val staticEcpmFallbackConfig: StaticEcpmFallbackConfig = StaticEcpmFallbackConfig(),
    val firstAttemptGain: Double? = null
) {
    /** The gain if it is finite and positive, otherwise null. */
    internal val validFirstAttemptGain: Double? get() {
        val gain = firstAttemptGain ?: return null
        // NaN fails every comparison and infinities exceed MAX_VALUE, so both yield null; 1.5
        // passes, while 0.0 fails.
        return if (abs(gain) <= Double.MAX_VALUE && gain > 0.0) gain else null
    }
}
