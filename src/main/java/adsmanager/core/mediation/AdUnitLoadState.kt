package adsmanager.core.mediation

import adsmanager.core.api.AdType

/** Load state of one unit in [AdUnitLoader]. */
enum class AdUnitLoadState {
    IDLE, QUEUED, LOADING, RETRY_WAIT, READY;

    /** A load was admitted or is running. */
    val isLoadPending: Boolean get() = this == QUEUED || this == LOADING
}

/** Point-in-time view of one unit's load chain, for the debug screens. */
data class AdUnitLoadStateSnapshot(
    val adUnitId: String,
    val adType: AdType,
    val state: State,
    val retryCount: Int,
    val floorRetryCount: Int,
    val lastRetryDelayMs: Long?,
    val lastErrorCode: String?,
    val lastMediationResultCode: Int?,
    val bidFloor: Double?,
    val eCpmFloor: Double?,
    val enabledWithBidFloor: Boolean,
    val autoRetriesDisabled: Boolean,
    val b2bLoadDisabled: Boolean,
    val isReady: Boolean,
    val isHeldByCacheLimit: Boolean = false,
) {
    enum class State { IDLE, FAILED, LOADING, RETRYING, QUEUED, READY }
}

/** Cache-limit state of one full-screen controller, for the debug screens. */
data class CacheLimitDebugSnapshot(
    val adType: AdType,
    val enabled: Boolean,
    val maxCachedAds: Int?,
    val deviceFreeMemoryMB: Long,
    val recheckIntervalMs: Long,
)
