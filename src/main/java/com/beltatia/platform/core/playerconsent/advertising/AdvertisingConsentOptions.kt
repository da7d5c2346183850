/*
 * Groups the timeout, retry and debug settings for the consent flow, with each default defined in
 * the companion object and times given in milliseconds.
 */
package com.beltatia.platform.core.playerconsent.advertising

data class AdvertisingConsentOptions(
    val providerTimeoutMs: Long = DEFAULT_PROVIDER_TIMEOUT_MS,
    val presentationTimeoutMs: Long = DEFAULT_PRESENTATION_TIMEOUT_MS,
    val deadHostRetryIntervalMs: Long = DEFAULT_DEAD_HOST_RETRY_INTERVAL_MS,
    val maxFormShowRetries: Int = DEFAULT_MAX_FORM_SHOW_RETRIES,
    val retryableShowErrors: Set<AdvertisingConsentProviderErrorCode> =
        setOf(AdvertisingConsentProviderErrorCode.InvalidOperation),
    val debug: Boolean = false,
) {
    companion object {
        const val DEFAULT_PROVIDER_TIMEOUT_MS = 5_000L
        const val DEFAULT_PRESENTATION_TIMEOUT_MS = 10_000L
        const val DEFAULT_DEAD_HOST_RETRY_INTERVAL_MS = 1_000L
        /**
         * Defaults are a 5000 ms provider timeout, a 10000 ms presentation timeout, a 1000 ms dead
         * host retry interval and 3 show retries.
         */
        const val DEFAULT_MAX_FORM_SHOW_RETRIES = 3
    }
}
