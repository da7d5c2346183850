/*
 * Errors the SDK hands to callers and analytics. Each kind carries a fixed code; message says what
 * happened.
 */
package adsmanager.core.api

/**
 * Each subclass fixes its own code, and the kinds that take no argument fix their message as well;
 * only FailedToLoad and AdPresentationFailed accept a null message.
 */
sealed class AdError(override val message: String?, val code: String) : Throwable(message) {
    /**
     * Empty unless a subclass overrides it; the kinds declared here do not.
     */
    open val waterfallParams: Map<String, String> get() = emptyMap()

    /** The mediation's own result code, when it gave one. */
    open val mediationCode: Int? get() = null

    /**
     * Returns the same fixed string as code; for example, FailedToLoad gives "failed_to_load".
     */
    fun errorCode(): String = code

    /** A load that failed for want of a network connection. */
    val isConnectionError: Boolean
        get() = this is FailedToLoad && listOf("connection", "network", "internet").any { message?.contains(it, true) == true }

    /**
     * The kinds from here through EvaluateDisplayFailed carry caller-supplied text next to their
     * fixed code.
     */
    class InitializationSkipped(message: String) : AdError(message, "initialization_skipped")
    class FailedToInitializeSDK(message: String) : AdError(message, "failed_to_initialize_sdk")
    class FailedToInitializeMediation(message: String) : AdError(message, "failed_to_initialize_mediation")
    class MediationNotAvailable(message: String) : AdError(message, "mediation_not_available")
    class OpportunityFailed(message: String) : AdError(message, "opportunity_failed")
    /**
     * With a null message, isConnectionError is false, because message?.contains yields null
     * rather than true. FailedToLoad("Network timeout") counts as a connection error, since
     * "network" matches regardless of case.
     */
    class FailedToLoad(message: String?) : AdError(message, "failed_to_load")
    class AdPresentationFailed(message: String?) : AdError(message, "ad_presentation_failed")
    class IncompatibleConfig(message: String) : AdError(message, "incompatible_config")
    class EvaluateDisplayFailed(message: String) : AdError(message, "evaluate_display_failed")
    /**
     * From here on, every kind takes no argument, so its message and code are the same on every
     * instance.
     */
    class ConfigNotReady : AdError("Config not ready", "config_not_ready")
    class AlreadyShowingAd : AdError("An ad is already showing", "already_showing_ad")
    class MemoryLimitReached : AdError("Memory limit reached", "memory_limit_reached")
    class MediationNotInitialized : AdError("Mediation not initialized", "mediation_not_initialized")
    class AdNotReady : AdError("Ad not ready", "ad_not_ready")
    class AdWithheld : AdError("Ad withheld", "ad_withheld")
    class LoadCanceled : AdError("Load canceled", "load_canceled")
    class MediationNoFill : AdError("No fill", "mediation_no_fill")
    class FirstResponsePending : AdError("First response pending", "first_response_pending")
    class InsightMissing : AdError("Insight missing", "insight_missing")
    class CacheLimitReached : AdError("Cache limit reached", "cache_limit_reached")
    class DisabledPlacement : AdError("Placement disabled", "disabled_placement")
    class BreaksIntervalRule : AdError("Breaks interval rule", "breaks_interval_rule")
    class BreaksPayingUserRule : AdError("Breaks paying user rule", "breaks_paying_user_rule")
    class BreaksFirstSessionRule : AdError("Breaks first session rule", "breaks_first_session_rule")
    class DailyLimitReached : AdError("Daily limit reached", "daily_limit_reached")
    class NotEnoughTimeInBackground : AdError("Not enough time in background", "not_enough_time_in_background")
}
