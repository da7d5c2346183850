package adsmanager.core.mediation.appharbr

/**
 * Result of bridge initialization: either Success, or Failure carrying a reason string.
 */
sealed interface AppHarbrInitResult {
    object Success : AppHarbrInitResult
    data class Failure(val reason: String) : AppHarbrInitResult
}
