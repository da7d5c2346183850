/*
 * Wraps a cached ad and forwards every member to it through delegation, except show, which reports
 * a presentation failure to the listener instead of displaying anything.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdError

import android.app.Activity

/** Debug-only wrapper: delegates everything but fails every show attempt. */
internal class ForcedDisplayFailureAd(
    private val ad: IWildFullScreenAd,
) : IWildFullScreenAd by ad {
    /**
     * If the wrapped ad has no adInfo, one is built from its ad unit id and ad type.
     */
    override fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity) {
        listener.onAdDisplayFailed(
            AdError.AdPresentationFailed(ForcedAdBehaviorPlanner.FORCED_DISPLAY_ERROR_MESSAGE),
            ad.adInfo ?: WildAdInfo(
                adUnitId = ad.adUnitConfig.adUnitId,
                adType = ad.adType,
            ),
        )
    }
}
