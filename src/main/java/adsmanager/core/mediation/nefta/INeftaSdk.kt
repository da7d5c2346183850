/*
 * Abstracts the optional Nefta SDK so the controller can run when it is absent. Results come back
 * through callbacks rather than return values.
 */
package adsmanager.core.mediation.nefta

import adsmanager.core.api.AdType
import adsmanager.core.configuration.NeftaOptimizationType
import android.content.Context

internal interface INeftaSdk {

    val sdkVersion: String

    val globalTrackCooldownMs: Long

    val backfillTrackDelayMs: Long

    fun firstResponseTimeoutMs(adType: AdType): Long

    fun setUserConsent(hasUserConsent: Boolean)

    fun initialize(
        context: Context,
        appId: String,
        optimizationType: NeftaOptimizationType,
        hasUserConsent: Boolean,
        onResult: (NeftaInitResult) -> Unit,
    )

    fun retryDelayMs(adUnitId: String): Long

    /**
     * onInsight may receive null, so callers must handle a missing insight.
     */
    fun requestInsight(adType: AdType, adUnitId: String, onInsight: (NeftaInsight?) -> Unit)

    fun onLoadPriced(adUnitId: String, byInsight: Boolean)
}
