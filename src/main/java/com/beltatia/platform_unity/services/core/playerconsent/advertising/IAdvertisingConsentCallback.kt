package com.beltatia.platform_unity.services.core.playerconsent.advertising

/**
 * Two independent channels:
 * - [OnFlowSettled]: carries a consent snapshot JSON when a start() flow
 *   settles, or an Unavailable snapshot with an error when the flow could not
 *   run. start() calls that resolve to AlreadyInProgress are never settled on
 *   this channel (the running flow delivers the result).
 * - [OnPrivacyOptionsClosed]: one call per showPrivacyOptions() invocation,
 *   with an empty string when the form closed without error and the
 *   JSON-serialized error otherwise.
 */
interface IAdvertisingConsentCallback {
    /** @param snapshotJson JSON-serialized consent snapshot. */
    fun OnFlowSettled(snapshotJson: String)

    /** @param errorJson "" when no error was reported, else the JSON-serialized error. */
    fun OnPrivacyOptionsClosed(errorJson: String)
}
