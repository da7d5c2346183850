package adsmanager.core.adquality

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.mediation.WildAdInfo
import android.app.Activity
import android.view.View

/**
 * The surface the ad-rendering paths need from AdQuality monitoring: [AdQualityWrapper] is the
 * live implementation, [NoOpAdQualityMonitor] the inert one.
 */
internal interface IAdQualityMonitor : IConfigObserver {
    /** Sets the identity AdQuality events are reported with. */
    fun setIdentity(projectId: String, environment: String)

    /**
     * Monitors a full-screen ad shown through the SDK.
     *
     * @param shownFrom The hosting activity when known.
     * @param displayedAd The displayed ad instance, recorded with the monitor when non-null.
     * @param adOpportunity The analytics opportunity record whose parameters ride along.
     */
    fun monitorFullScreenAd(
        adInfo: WildAdInfo,
        adOpportunity: AdOpportunityParams,
        shownFrom: Activity?,
        displayedAd: Any?
    )

    /**
     * Monitors a banner view shown through the SDK. [bannerView] is the view handed to the
     * monitoring engine as the banner's source view.
     */
    fun monitorBanner(adInfo: WildAdInfo, opportunity: BannerViewOpportunity, bannerView: View, displayedAd: Any?)

    /**
     * Closes the ad unit's monitor. [bannerView] is null for full-screen ads and the closing
     * banner's view otherwise.
     */
    fun recordAdClosed(adUnitId: String, bannerView: View?)
}
