/*
 * Contract that an optional bridge module implements. AppHarbrSupport finds an implementation
 * through ServiceLoader, and AppHarbrCreativeGuard calls its watch, verdict and unwatch methods.
 */
package adsmanager.core.mediation.appharbr

import adsmanager.core.api.AdType
import adsmanager.core.mediation.CreativeObserver
import adsmanager.core.mediation.CreativeVerdict

import android.content.Context

interface IAppHarbrBridge {
    /**
     * Nullable, so a bridge may leave its version unreported.
     */
    val sdkVersion: String?

    fun initialize(context: Context, settings: AppHarbrInitSettings, onComplete: (AppHarbrInitResult) -> Unit)

    fun launchIntegrationDashboard()

    /** Returns the listener to register on [adObject] in place of [publisherListener]. */
    fun watchFullScreen(
        adType: AdType,
        adObject: Any,
        adUnitId: String,
        publisherListener: Any,
        observer: CreativeObserver,
    ): Any?

    fun watchBanner(adView: Any, adUnitId: String, publisherListener: Any, observer: CreativeObserver)

    fun verdict(adType: AdType, adObject: Any): CreativeVerdict

    fun unwatch(adType: AdType, adObject: Any)
}
