/*
 * Enumerates the seven result values that an advertising consent flow can end with.
 */
package com.beltatia.platform.core.playerconsent.advertising

enum class AdvertisingConsentOutcome {
    Unknown,
    Granted,
    Denied,
    NotApplicable,
    Unavailable,
    Error,
    AlreadyInProgress,
}
