/*
 * Pairs a typed error code with a message. Conversion uses the enum constant name, so Timeout
 * becomes the code "Timeout".
 */
package com.beltatia.platform.core.playerconsent.advertising

data class AdvertisingConsentProviderError(
    val code: AdvertisingConsentProviderErrorCode,
    val message: String,
) {
    fun toAdvertisingConsentError(): AdvertisingConsentError =
        AdvertisingConsentError(code = code.name, message = message)
}
