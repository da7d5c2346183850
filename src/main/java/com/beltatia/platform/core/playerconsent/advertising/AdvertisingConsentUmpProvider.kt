/*
 * Wraps Google's UMP SDK behind AdvertisingConsentProvider: requestConsentInfo refreshes the
 * consent status and maps it to a requirement, loadForm fetches a consent form into loadedForm,
 * and showForm uses that form once, so a loadForm must come before each showForm. Every SDK error
 * callback and every caught exception is turned into an AdvertisingConsentProviderError through
 * the companion mappers, so callers only see that one error type. The IAB properties read the TCF
 * values the SDK writes to the app's default SharedPreferences file on each access. reset clears
 * both the held form and the SDK's stored consent information.
 */
package com.beltatia.platform.core.playerconsent.advertising

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * The Google UMP (User Messaging Platform) consent provider: requests the consent info,
 * loads and shows the consent and privacy options forms, and reads the IAB TCF strings
 * the UMP SDK stores.
 */
class AdvertisingConsentUmpProvider(context: Context) : AdvertisingConsentProvider {

    /** Application context, held for the provider's lifetime. */
    private val appContext: Context = context.applicationContext

    /**
     * Shared by requestConsentInfo, privacyOptionsRequired and reset, so the status read in the
     * success callback is the one the update just produced.
     */
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(appContext)

    /** The default SharedPreferences, where the UMP SDK writes the IAB TCF strings. */
    private val iabPrefs: SharedPreferences =
        appContext.getSharedPreferences(appContext.packageName + "_preferences", Context.MODE_PRIVATE)

    /**
     * Set by loadForm's success callback and cleared by showForm and reset; it holds one form, so
     * a second loadForm before showing replaces the first.
     */
    private var loadedForm: ConsentForm? = null

    override fun requestConsentInfo(
        activity: Activity,
        debug: Boolean,
        onSuccess: (AdvertisingConsentRequirement) -> Unit,
        onError: (AdvertisingConsentProviderError) -> Unit,
    ) {
        try {
            // Debug settings are added only when debug is true; otherwise the request uses default
            // parameters.
            val parameters = ConsentRequestParameters.Builder()
                .also { builder ->
                    if (debug) builder.setConsentDebugSettings(buildDebugSettings(activity))
                }
                .build()
            consentInformation.requestConsentInfoUpdate(
                activity,
                parameters,
                {
                    // The status is read inside the callback, after the update has finished; for
                    // example, status 3 becomes Obtained.
                    onSuccess(mapConsentStatus(consentInformation.consentStatus))
                },
                { formError -> onError(mapFormError(formError)) },
            )
        } catch (throwable: Exception) {
            // Only synchronous throws land here; asynchronous failures arrive through the error
            // lambda above, so callers get onError instead of an exception in both cases.
            Log.e(TAG, "requestConsentInfoUpdate threw", throwable)
            onError(
                AdvertisingConsentProviderError(
                    AdvertisingConsentProviderErrorCode.Unknown,
                    throwable.message.orEmpty(),
                ),
            )
        }
    }

    override fun loadForm(
        onLoaded: () -> Unit,
        onError: (AdvertisingConsentProviderError) -> Unit,
    ) {
        try {
            // Loaded with the application context; the activity is only supplied later, when
            // showForm displays the form.
            UserMessagingPlatform.loadConsentForm(
                appContext,
                { form ->
                    loadedForm = form
                    onLoaded()
                },
                { formError -> onError(mapFormError(formError)) },
            )
        } catch (throwable: Exception) {
            Log.e(TAG, "loadConsentForm threw", throwable)
            onError(
                AdvertisingConsentProviderError(
                    AdvertisingConsentProviderErrorCode.Unknown,
                    throwable.message.orEmpty(),
                ),
            )
        }
    }

    override fun showForm(activity: Activity, onDismissed: (AdvertisingConsentProviderError?) -> Unit) {
        val form = loadedForm
        // With no loaded form, the callback gets InvalidOperation at once rather than nothing, so
        // the caller's flow still continues.
        if (form == null) {
            onDismissed(
                AdvertisingConsentProviderError(
                    AdvertisingConsentProviderErrorCode.InvalidOperation,
                    "showForm called with no loaded form",
                ),
            )
            return
        }
        // Cleared before showing, so a form is shown at most once; another showForm needs a fresh
        // loadForm, even if show throws.
        loadedForm = null
        try {
            // A null formError means the form closed without error and is passed on as null.
            form.show(activity) { formError ->
                onDismissed(formError?.let { mapFormError(it) })
            }
        } catch (throwable: Exception) {
            Log.e(TAG, "ConsentForm.show threw", throwable)
            onDismissed(
                AdvertisingConsentProviderError(
                    AdvertisingConsentProviderErrorCode.Unknown,
                    throwable.message.orEmpty(),
                ),
            )
        }
    }

    override fun showPrivacyOptions(activity: Activity, onClosed: (AdvertisingConsentProviderError?) -> Unit) {
        try {
            // Independent of loadedForm, so it needs no prior loadForm call.
            UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
                onClosed(formError?.let { mapFormError(it) })
            }
        } catch (throwable: Exception) {
            Log.e(TAG, "showPrivacyOptionsForm threw", throwable)
            onClosed(
                AdvertisingConsentProviderError(
                    AdvertisingConsentProviderErrorCode.Unknown,
                    throwable.message.orEmpty(),
                ),
            )
        }
    }

    override fun reset() {
        // The held form is dropped as well, so a form loaded under the old consent state cannot be
        // shown after the reset.
        loadedForm = null
        consentInformation.reset()
    }

    /** Debug settings that force the EEA geography, so the consent form can be exercised. */
    private fun buildDebugSettings(activity: Activity): ConsentDebugSettings {
        val settings = ConsentDebugSettings.Builder(activity)
            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            .setForceTesting(true)
            .build()
        // Logs whether the SDK counts this device as a test device, which helps when the forced
        // EEA geography seems to have no effect.
        Log.w(
            TAG,
            "debug enabled: forcing the EEA geography (isTestDevice=${settings.isTestDevice})",
        )
        return settings
    }

    override val tcString: String?
        get() = iabPrefs.getString(KEY_TC_STRING, null)

    override val acString: String?
        get() = iabPrefs.getString(KEY_AC_STRING, null)

    /**
     * An absent key gives null, not false; only a stored 1 counts as true, so 0 or any other
     * integer gives false.
     */
    override val gdprApplies: Boolean?
        get() = if (iabPrefs.contains(KEY_GDPR_APPLIES)) {
            iabPrefs.getInt(KEY_GDPR_APPLIES, 0) == 1
        } else {
            null
        }

    override val purposeConsents: String?
        get() = iabPrefs.getString(KEY_PURPOSE_CONSENTS, null)

    /**
     * True only for REQUIRED; both NOT_REQUIRED and UNKNOWN give false.
     */
    override val privacyOptionsRequired: Boolean
        get() = consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    companion object {
        private const val TAG = "AdvertisingConsent"

        // The IAB TCF storage keys.
        private const val KEY_TC_STRING = "IABTCF_TCString"
        /**
         * Read by the tcString, acString, gdprApplies and purposeConsents getters above.
         */
        private const val KEY_AC_STRING = "IABTCF_AddtlConsent"
        private const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"
        private const val KEY_PURPOSE_CONSENTS = "IABTCF_PurposeConsents"

        /**
         * Map the UMP ConsentInformation.getConsentStatus() integer:
         * 0 UNKNOWN, 1 NOT_REQUIRED, 2 REQUIRED, 3 OBTAINED.
         */
        internal fun mapConsentStatus(status: Int): AdvertisingConsentRequirement = when (status) {
            // Any other integer, including 0, maps to Unknown.
            1 -> AdvertisingConsentRequirement.NotRequired
            2 -> AdvertisingConsentRequirement.Required
            3 -> AdvertisingConsentRequirement.Obtained
            else -> AdvertisingConsentRequirement.Unknown
        }

        /**
         * Map the UMP FormError.getErrorCode() integer (TIME_OUT = 4,
         * INTERNAL_ERROR = 1, INVALID_OPERATION = 3, NETWORK = 2).
         */
        internal fun mapFormErrorCode(errorCode: Int): AdvertisingConsentProviderErrorCode = when (errorCode) {
            // Codes outside 1 to 4 fall through to Unknown.
            4 -> AdvertisingConsentProviderErrorCode.Timeout
            1 -> AdvertisingConsentProviderErrorCode.Internal
            2 -> AdvertisingConsentProviderErrorCode.Network
            3 -> AdvertisingConsentProviderErrorCode.InvalidOperation
            else -> AdvertisingConsentProviderErrorCode.Unknown
        }

        /**
         * A null SDK message becomes an empty string, so the resulting error always has non-null
         * text.
         */
        internal fun mapFormError(formError: FormError): AdvertisingConsentProviderError =
            AdvertisingConsentProviderError(
                mapFormErrorCode(formError.errorCode),
                formError.message ?: "",
            )
    }
}
