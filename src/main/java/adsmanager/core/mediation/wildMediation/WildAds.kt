/*
 * The TEST_MEDIATION adapters: each wraps a simulated ad (WildInterstitialAd, WildRewardedAd)
 * built from its WildAdUnitConfig and plays it on the main thread.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.headless.SimulatedBannerAd
import adsmanager.core.mediation.headless.SimulatedFullScreenAd
import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The simulated ad is built from this config alone; the adapters below take their
 * SimulatedFullScreenAd settings from ad.config.
 */
class WildInterstitialAd(val config: WildAdUnitConfig)

class WildRewardedAd(val config: WildAdUnitConfig)

/**
 * Each call makes a new scope with its own SupervisorJob on the Default dispatcher, so every
 * adapter gets a separate scope and one failing child coroutine does not cancel its siblings.
 */
private fun testScope() = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/**
 * Built under TEST_MEDIATION from the wrapped ad's config, with a fresh scope from testScope.
 */
class WildInterstitialAdapter(adUnitConfig: AdUnitConfig, adUnitDetails: WildAdUnitConfig, ad: WildInterstitialAd, activity: Activity) :
    SimulatedFullScreenAd(adUnitConfig, ad.config, MediationId.TEST_MEDIATION, testScope())

class WildRewardedAdapter(adUnitConfig: AdUnitConfig, adUnitDetails: WildAdUnitConfig, ad: WildRewardedAd, activity: Activity) :
    SimulatedFullScreenAd(adUnitConfig, ad.config, MediationId.TEST_MEDIATION, testScope())

/**
 * Unlike the full-screen adapters, the banner passes its activity and unit config straight to
 * SimulatedBannerAd.
 */
class WildBannerAdapter(adUnitId: String, wildAdUnitConfig: WildAdUnitConfig, activity: Activity) :
    SimulatedBannerAd(adUnitId, wildAdUnitConfig, activity, MediationId.TEST_MEDIATION, testScope())
