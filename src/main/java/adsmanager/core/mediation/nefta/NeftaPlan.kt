package adsmanager.core.mediation.nefta

/** The Nefta route a started controller hands the cache controllers: the SDK and its timings. */
internal class NeftaPlan(
    val sdk: INeftaSdk,
    val insightTimeoutMs: Long,
    val trackReleaseTimeoutMs: Long,
    val retryDelayMs: Long,
)

/** Which Nefta track a unit loads on: floors from Nefta insights, or without any floor. */
enum class NeftaTrack(val value: String) {
    OPTIMIZED("optimized"),
    BACKFILL("backfill"),
}
