/*
 * Declares callback contracts that report ad outcomes as flat lists of numbers, nullable strings
 * and flags rather than objects. Display results and ad info share one nine-value layout. Hosted
 * banner errors and offline bypass changes each carry their own smaller set.
 */
package com.beltatia.platform_unity.wildlife_ads

interface IAdCallbacks {
    interface DisplayedCallback {
        fun onSuccess(
            placementId: String?,
            mediationId: Int,
            revenue: Double,
            adType: Int,
            opportunityId: String?,
            impressionStrategy: String?,
            cachedInterstitialAdInfos: String?,
            cachedRewardedAdInfos: String?,
            displayedAdInfos: String?
        )
        /**
         * Takes the same nine leading values as onSuccess, in the same order, with errorCode and
         * errorMessage appended last, so success handling can be reused for the shared part.
         */
        fun onError(
            placementId: String?,
            mediationId: Int,
            revenue: Double,
            adType: Int,
            opportunityId: String?,
            impressionStrategy: String?,
            cachedInterstitialAdInfos: String?,
            cachedRewardedAdInfos: String?,
            displayedAdInfos: String?,
            errorCode: Int,
            errorMessage: String?
        )
    }

    interface AdInfoCallback {
        fun onCallback(
            placementId: String?,
            mediationId: Int,
            revenue: Double,
            adType: Int,
            opportunityId: String?,
            impressionStrategy: String?,
            cachedInterstitialAdInfos: String?,
            cachedRewardedAdInfos: String?,
            displayedAdInfos: String?
        )
    }

    interface HostedBannerErrorCallback {
        fun onHostedBannerError(errorCode: Int, errorMessage: String?, placementId: String?)
    }

    /**
     * Reports the bypass state alongside four connectivity flags and a nullable trigger string; no
     * parameter has a default, so every call supplies all six.
     */
    interface OfflineBypassCallback {
        fun onOfflineBypassChanged(
            isBypassing: Boolean,
            airplaneMode: Boolean,
            wifiEnabled: Boolean,
            mobileDataEnabled: Boolean,
            hasActiveNetwork: Boolean,
            trigger: String?
        )
    }
}
