package adsmanager.core.debug

import adsmanager.core.internal.BannerBidFloor

/** State of the banner bid-floor logic, as shown for debugging. */
data class BannerBidFloorDebugSnapshot(
    /** Whether bid floors are enabled. */
    val enabled: Boolean,
    /** Ad unit used for floored requests. */
    val flooredAdUnitId: String,
    /** Whether a floored ad unit is available. */
    val hasFlooredUnit: Boolean,
    /** Name of the current phase. */
    val phase: String,
    /** Seconds left in the cover period, or null when not counting down. */
    val coverSecondsLeft: Long?,
    /** Seconds until the retry timer fires, or null when not counting down. */
    val retryTimerSecondsLeft: Long?,
    /** What is currently blocking the next step, or null when nothing is. */
    val blockedBy: String?,
    /** Floor currently in use, or null when there is none. */
    val activeFloor: BannerBidFloor?,
    /** Floor to be used next, or null when there is none. */
    val nextFloor: BannerBidFloor?,
    /** Retries made so far. */
    val retryCount: Int,
    /** Upper bound on retries. */
    val maxRetries: Int,
    /** eCPM of the previous session. */
    val previousSessionEcpm: Double,
    /** eCPM of the current session. */
    val sessionEcpm: Double,
    /** The most recent floored attempt, or null when none was made. */
    val lastAttempt: BannerFlooredAttempt?
)
