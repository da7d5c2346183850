/*
 * Enumerates the error categories a consent provider reports, with Unknown as the catch-all.
 */
package com.beltatia.platform.core.playerconsent.advertising

enum class AdvertisingConsentProviderErrorCode {
    InvalidOperation,
    Timeout,
    Network,
    Internal,
    Unavailable,
    NoPresenter,
    Unknown,
}
