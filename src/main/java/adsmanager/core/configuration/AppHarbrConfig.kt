/*
 * Holds the serializable settings for AppHarbr ad filtering, where every field has a default so a
 * partial or empty config still decodes. Integration is off and the key is empty unless set, and
 * the ad type list defaults to the name of every AdType entry. The timeout and deadline are kept
 * exactly as given. Callers read the effective getters, which clamp each value to 0..10000 and
 * widen it to Long.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import kotlinx.serialization.Serializable

/**
 * Configuration for AppHarbr ad filtering.
 *
 * @property enabled Enable AppHarbr integration
 * @property apiKey AppHarbr API key
 * @property initTimeoutMs Timeout for SDK initialization in milliseconds (default: 2000ms)
 * @property debug Enable debug mode (default: false)
 * @property debugBlockDomains List of domains to block in debug mode
 * @property adTypes Names of the ad types to enable filtering for
 * @property muteAds Whether ads are muted (default: false)
 * @property deadlineMs Max time to wait for a decision, clamped to 0-10000ms (default: 1000ms)
 */
@Serializable
data class AppHarbrConfig(
    val enabled: Boolean = false,
    val apiKey: String = "",
    val initTimeoutMs: Int = DEFAULT_INIT_TIMEOUT_MS,
    val debug: Boolean = false,
    val debugBlockDomains: List<String> = emptyList(),
    val adTypes: List<String> = DEFAULT_AD_TYPES,
    val muteAds: Boolean = false,
    val deadlineMs: Int = DEFAULT_DEADLINE_MS
) {
    /**
     * These constants serve both as constructor defaults and as the upper bounds of the clamps, so
     * a deadlineMs of 15000 yields 10000 and -5 yields 0. DEFAULT_AD_TYPES is built from
     * AdType.entries when the companion is initialized.
     */
    companion object {
        /**
         * Default initialization timeout in milliseconds (2 seconds)
         */
        const val DEFAULT_INIT_TIMEOUT_MS = 2000

        /**
         * Maximum allowed initialization timeout (10 seconds)
         */
        const val MAX_INIT_TIMEOUT_MS = 10000

        /**
         * Default decision deadline in milliseconds (1 second)
         */
        const val DEFAULT_DEADLINE_MS = 1000

        /**
         * Maximum allowed deadline (10 seconds)
         */
        const val MAX_DEADLINE_MS = 10000

        /**
         * Default ad types - the names of all ad types
         */
        val DEFAULT_AD_TYPES: List<String> = AdType.entries.map { it.name }
    }

    /**
     * initTimeoutMs clamped to 0..MAX_INIT_TIMEOUT_MS.
     */
    val effectiveInitTimeoutMs: Long
        get() = initTimeoutMs.coerceIn(0, MAX_INIT_TIMEOUT_MS).toLong()

    /**
     * deadlineMs clamped to 0..MAX_DEADLINE_MS.
     */
    val effectiveDeadlineMs: Long
        get() = deadlineMs.coerceIn(0, MAX_DEADLINE_MS).toLong()
}
