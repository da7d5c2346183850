/*
 * Choices of the bid-floor settings: how the base eCPM is worked out, which algorithm derives the
 * floor from it, and what the previous session contributes.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
enum class BaseEcpmCalculation { AUTO, LAST_CACHED_AD, MEAN_CACHED_ADS, LAST_IMPRESSION_AD, MEAN_IMPRESSION_ADS, DEFAULT }

@Serializable
enum class BidFloorAlgorithm { DYNAMIC, CORRIDORS }

@Serializable
enum class PreviousSessionFallback { NONE, LAST_IMPRESSION, LAST_CACHED, LAST_IMPRESSION_ANY_TYPE }
