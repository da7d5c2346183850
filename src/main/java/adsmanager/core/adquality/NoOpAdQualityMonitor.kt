/*
 * Stands in for AdQualityWrapper: every IAdQualityMonitor and IConfigObserver call returns
 * immediately, so callers can hold a monitor without checking whether AdQuality runs.
 */
package adsmanager.core.adquality

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.WildAdInfo
import android.app.Activity
import android.view.View

/**
 * The inert monitor for when AdQuality is not running: every call does nothing.
 */
internal object NoOpAdQualityMonitor : IAdQualityMonitor {
    override fun onConfigurationChanged(newConfig: WildAdsConfig) = Unit
    override fun setIdentity(projectId: String, environment: String) = Unit
    /**
     * Inert like the rest, so no monitoring start is ever attempted through this object.
     */
    override fun onMediationStarting() = Unit
    override fun monitorFullScreenAd(
        adInfo: WildAdInfo,
        adOpportunity: AdOpportunityParams,
        shownFrom: Activity?,
        displayedAd: Any?
    ) = Unit
    override fun monitorBanner(adInfo: WildAdInfo, opportunity: BannerViewOpportunity, bannerView: View, displayedAd: Any?) = Unit
    override fun recordAdClosed(adUnitId: String, bannerView: View?) = Unit
}
