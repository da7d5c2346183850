/*
 * Defines the contract for a consent backend. It exposes the current consent state as properties
 * and runs the request, load and show steps asynchronously, reporting back through callbacks
 * instead of return values.
 */
package com.beltatia.platform.core.playerconsent.advertising

import android.app.Activity

interface AdvertisingConsentProvider {
    /**
     * This is nullable, so whether GDPR applies can remain unknown.
     */
    val gdprApplies: Boolean?
    val purposeConsents: String?
    val acString: String?
    val tcString: String?
    val privacyOptionsRequired: Boolean

    fun requestConsentInfo(
        activity: Activity,
        debug: Boolean,
        onSuccess: (AdvertisingConsentRequirement) -> Unit,
        onError: (AdvertisingConsentProviderError) -> Unit,
    )

    fun loadForm(
        onLoaded: () -> Unit,
        onError: (AdvertisingConsentProviderError) -> Unit,
    )

    /**
     * The error argument is nullable, so callers must handle a dismissal that carries no error.
     */
    fun showForm(
        activity: Activity,
        onDismissed: (AdvertisingConsentProviderError?) -> Unit,
    )

    fun showPrivacyOptions(
        activity: Activity,
        onClosed: (AdvertisingConsentProviderError?) -> Unit,
    )

    fun reset()
}
