package adsmanager.core.mediation.strategies

/** The full-screen show strategies. */
enum class AdStrategy {
    DEFAULT,
    SWAP_AD,
    BACK_TO_BACK_ADS,
    BANNER_ADJUSTED,
    DURATION_ADJUSTED,
}

/** How a strategy's evaluation came out, reported with the opportunity. */
enum class AdStrategyState {
    PLACEMENT_AD_READY,
    PLACEMENT_AD_TYPE_NOT_READY,
    ALTERNATIVE_AD_TYPE_NOT_READY,
    AD_NET_BLACKLISTED,
    FALLBACK_TO_ALTERNATIVE,
    SWAP_DISABLED_FOR_PLACEMENT,
    SWAP_THRESHOLD_MET,
    SWAP_THRESHOLD_NOT_MET,
    BLOCKED_BY_STORE_REVIEW_GUARD,
    BACK_TO_BACK_DISABLED_FOR_PLACEMENT,
    BACK_TO_BACK_NOT_ENOUGH_ADS,
    BACK_TO_BACK_THRESHOLD_MET,
    BACK_TO_BACK_THRESHOLD_NOT_MET,
}

/** Outcome of the cost-adjusted (banner / duration) strategies. */
enum class CostAdjustedState {
    DISABLED,
    NO_BANNER_BASIS,
    BACK_TO_BACK,
    REWARDED,
    INTERSTITIAL,
    WITHHELD_BY_FLOOR,
    NO_CACHED_AD,
    NO_ALLOWED_AD,
}
