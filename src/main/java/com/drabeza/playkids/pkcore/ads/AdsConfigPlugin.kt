/*
 * Passes ad consent and audience flags straight to the bridge object.
 */
package com.drabeza.playkids.pkcore.ads

import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge

object AdsConfigPlugin {
    fun setHasUserConsent(hasConsent: Boolean) { WildlifeAdsUnityBridge.setUserConsent(hasConsent) }

    /**
     * An under-age user is reported as child-directed.
     */
    fun setMixedAudience(isUnderAge: Boolean) { WildlifeAdsUnityBridge.setChildDirected(isUnderAge) }
}
