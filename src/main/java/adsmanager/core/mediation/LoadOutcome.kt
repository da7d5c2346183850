package adsmanager.core.mediation

/** What one load attempt came to, as the coordinators read it. */
data class LoadOutcome(
    val failed: Boolean,
    val connectionError: Boolean,
    val floorMlActive: Boolean,
    val bidFloor: Double?,
    val calculatedBidFloor: Double?,
    val errorCode: String?,
    val preserveBidFloor: Boolean,
) {
    val hasFailure: Boolean get() = failed
    val isConnectionError: Boolean get() = connectionError
}
