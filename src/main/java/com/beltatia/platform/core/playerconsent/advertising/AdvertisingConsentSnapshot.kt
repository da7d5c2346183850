package com.beltatia.platform.core.playerconsent.advertising

import org.json.JSONArray
import org.json.JSONObject

/**
 * The advertising consent state read from the consent provider: the raw IAB strings,
 * the parsed flags, the outcome, the duration and the trace of the collection.
 */
data class AdvertisingConsentSnapshot(
    val tcString: String,
    val acString: String,
    val gdprApplies: Boolean?,
    val purposeConsents: String,
    val outcome: AdvertisingConsentOutcome,
    val durationMs: Long,
    val trace: List<String>,
    val error: AdvertisingConsentError?,
    val privacyOptionsRequired: Boolean,
) {
    /**
     * A TCF purpose (the 1-based position in the purpose consents string). Reads the
     * string as handed over.
     */
    fun hasPurposeConsent(purposeId: Int): Boolean =
        purposeId in 1..purposeConsents.length &&
            purposeConsents[purposeId - 1] == '1'

    /**
     * A vendor in the IAB Additional Consent string (non-TCF vendors, e.g. AppLovin), the
     * `1~id.id...` part. False without an AC string.
     */
    fun hasAdditionalConsentFor(atpId: Int): Boolean =
        parseAdditionalConsentIds(acString).contains(atpId)

    /**
     * gdprApplies and error are written as JSONObject.NULL rather than null, so both keys stay in
     * the output when they have no value.
     */
    fun toJsonObject(): JSONObject {
        val json = JSONObject()
            .put("outcome", outcome.name)
            .put("tcString", tcString)
            .put("acString", acString)
            .put("gdprApplies", gdprApplies ?: JSONObject.NULL)
            .put("durationMs", durationMs)
            .put("trace", JSONArray(trace))
            .put("error", error?.toJsonObject() ?: JSONObject.NULL)
            .put("privacyOptionsRequired", privacyOptionsRequired)
        return json
    }

    /**
     * Compact single-line JSON of the same fields as toJsonObject.
     */
    fun toJsonString(): String = toJsonObject().toString()

    companion object {
        /** The AppLovin ID in the Additional Consent string. */
        const val APPLOVIN_ATP_ID = 1301

        /**
         * The snapshot for "no consent evidence": nothing collected, outcome
         * [AdvertisingConsentOutcome.Unknown].
         *
         * @param privacyOptionsRequired whether the app must keep the privacy-settings entry point.
         */
        fun unknown(privacyOptionsRequired: Boolean = false): AdvertisingConsentSnapshot =
            AdvertisingConsentSnapshot(
                tcString = "",
                acString = "",
                gdprApplies = null,
                purposeConsents = "",
                outcome = AdvertisingConsentOutcome.Unknown,
                durationMs = 0L,
                trace = emptyList(),
                error = null,
                privacyOptionsRequired = privacyOptionsRequired,
            )

        /**
         * Parse the Additional Consent string's `1~id.id...` part.
         *
         * Without a `~` or with an empty tail there are no consents; anything after a
         * second `~` is ignored, as are entries that are not integers.
         */
        internal fun parseAdditionalConsentIds(acString: String): Set<Int> {
            val tildeIndex = acString.indexOf('~')
            // No '~', or a '~' in the last position (as in "2~"), gives no consents.
            if (tildeIndex < 0 || tildeIndex == acString.length - 1) return emptySet()
            // Only the part between the first and second '~' is read: "2~7.1301.x~dv.5" gives {7,
            // 1301}, with "x" dropped and "5" ignored.
            return acString.substring(tildeIndex + 1).substringBefore('~')
                .split('.')
                .mapNotNull { it.trim().toIntOrNull() }
                .toSet()
        }
    }
}
