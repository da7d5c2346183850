/*
 * Declares one single-method listener interface per ad lifecycle event, each taking flat
 * positional parameters. Three layouts recur: a twelve-value cache layout, the same layout plus
 * placementId for impressions, and that plus twelve geometry values for banner events. Click,
 * close, display, reward and display-failure events instead use a nine-value placement layout,
 * with mediationId and revenue placed ahead of placementId. Because values are passed by position,
 * any change to an order or count must be matched in every implementation and every call site.
 */
package com.beltatia.platform_unity.wildlife_ads

interface IAdsDelegateCallbacks {
    /**
     * These twelve values form the base layout, reused unchanged by HighValueAdCachedCallback and
     * extended by the impression and banner callbacks. paramsKeys and paramsValues arrive as two
     * separate nullable arrays, and the signature does not tie their lengths together.
     */
    interface AdCachedCallback {
        fun onAdCached(
            mediationId: Int,
            bidFloor: Double,
            adNetworkName: String?,
            adNetwork: Int,
            revenue: Double,
            precision: String?,
            adUnitId: String?,
            paramsKeys: Array<String>?,
            paramsValues: Array<String>?,
            adType: Int,
            servedAdType: Int,
            creativeId: String?
        )
    }

    /**
     * Same parameters in the same order as AdCachedCallback, so only the interface and method name
     * tell the two events apart; the arguments alone cannot.
     */
    interface HighValueAdCachedCallback {
        fun onHighValueAdCached(
            mediationId: Int,
            bidFloor: Double,
            adNetworkName: String?,
            adNetwork: Int,
            revenue: Double,
            precision: String?,
            adUnitId: String?,
            paramsKeys: Array<String>?,
            paramsValues: Array<String>?,
            adType: Int,
            servedAdType: Int,
            creativeId: String?
        )
    }

    /**
     * Unlike the similar signatures in IAdCallbacks, this order starts with mediationId and
     * revenue and only then placementId. Forwarding arguments between the two families therefore
     * needs a reorder.
     */
    interface AdClickedCallback {
        fun onAdClicked(
            mediationId: Int,
            revenue: Double,
            placementId: String?,
            adType: Int,
            opportunityId: String?,
            impressionStrategy: String?,
            cachedInterstitialAdInfos: String?,
            cachedRewardedAdInfos: String?,
            displayedAdInfos: String?
        )
    }

    interface AdClosedCallback {
        fun onAdClosed(
            mediationId: Int,
            revenue: Double,
            placementId: String?,
            adType: Int,
            opportunityId: String?,
            impressionStrategy: String?,
            cachedInterstitialAdInfos: String?,
            cachedRewardedAdInfos: String?,
            displayedAdInfos: String?
        )
    }

    interface AdDisplayedCallback {
        fun onAdDisplayed(
            mediationId: Int,
            revenue: Double,
            placementId: String?,
            adType: Int,
            opportunityId: String?,
            impressionStrategy: String?,
            cachedInterstitialAdInfos: String?,
            cachedRewardedAdInfos: String?,
            displayedAdInfos: String?
        )
    }

    /**
     * Puts errorCode and errorMessage first, then the nine-value placement layout.
     * DisplayedCallback.onError in IAdCallbacks carries the same eleven kinds of values but
     * appends the error pair last.
     */
    interface AdDisplayFailedCallback {
        fun onAdDisplayFailed(
            errorCode: Int,
            errorMessage: String?,
            mediationId: Int,
            revenue: Double,
            placementId: String?,
            adType: Int,
            opportunityId: String?,
            impressionStrategy: String?,
            cachedInterstitialAdInfos: String?,
            cachedRewardedAdInfos: String?,
            displayedAdInfos: String?
        )
    }

    interface AdRewardedCallback {
        fun onAdRewarded(
            mediationId: Int,
            revenue: Double,
            placementId: String?,
            adType: Int,
            opportunityId: String?,
            impressionStrategy: String?,
            cachedInterstitialAdInfos: String?,
            cachedRewardedAdInfos: String?,
            displayedAdInfos: String?
        )
    }

    /**
     * Extends the twelve-value cache layout with one trailing placementId.
     */
    interface AdImpressionCallback {
        fun onAdImpression(
            mediationId: Int,
            bidFloor: Double,
            adNetworkName: String?,
            adNetwork: Int,
            revenue: Double,
            precision: String?,
            adUnitId: String?,
            paramsKeys: Array<String>?,
            paramsValues: Array<String>?,
            adType: Int,
            servedAdType: Int,
            creativeId: String?,
            placementId: String?
        )
    }

    /**
     * After the cache layout and placementId come twelve geometry values in three groups: creative
     * size, displayed size and offset. Each group is a Double pair followed by an Int pixel pair;
     * for example, creativeWidth and creativeHeight precede creativeWidthPx and creativeHeightPx.
     */
    interface BannerAdLoadedCallback {
        fun onBannerAdLoaded(
            mediationId: Int,
            bidFloor: Double,
            adNetworkName: String?,
            adNetwork: Int,
            revenue: Double,
            precision: String?,
            adUnitId: String?,
            paramsKeys: Array<String>?,
            paramsValues: Array<String>?,
            adType: Int,
            servedAdType: Int,
            creativeId: String?,
            placementId: String?,
            creativeWidth: Double,
            creativeHeight: Double,
            creativeWidthPx: Int,
            creativeHeightPx: Int,
            displayedWidth: Double,
            displayedHeight: Double,
            displayedWidthPx: Int,
            displayedHeightPx: Int,
            offsetX: Double,
            offsetY: Double,
            offsetXPx: Int,
            offsetYPx: Int
        )
    }

    /**
     * Same twenty-five parameter list as BannerAdLoadedCallback, so shared handling can be written
     * once and called from both.
     */
    interface BannerAdResizedCallback {
        fun onBannerAdResized(
            mediationId: Int,
            bidFloor: Double,
            adNetworkName: String?,
            adNetwork: Int,
            revenue: Double,
            precision: String?,
            adUnitId: String?,
            paramsKeys: Array<String>?,
            paramsValues: Array<String>?,
            adType: Int,
            servedAdType: Int,
            creativeId: String?,
            placementId: String?,
            creativeWidth: Double,
            creativeHeight: Double,
            creativeWidthPx: Int,
            creativeHeightPx: Int,
            displayedWidth: Double,
            displayedHeight: Double,
            displayedWidthPx: Int,
            displayedHeightPx: Int,
            offsetX: Double,
            offsetY: Double,
            offsetXPx: Int,
            offsetYPx: Int
        )
    }

    /**
     * The same list again as the loaded and resized banner callbacks.
     */
    interface BannerAdShownCallback {
        fun onBannerAdShown(
            mediationId: Int,
            bidFloor: Double,
            adNetworkName: String?,
            adNetwork: Int,
            revenue: Double,
            precision: String?,
            adUnitId: String?,
            paramsKeys: Array<String>?,
            paramsValues: Array<String>?,
            adType: Int,
            servedAdType: Int,
            creativeId: String?,
            placementId: String?,
            creativeWidth: Double,
            creativeHeight: Double,
            creativeWidthPx: Int,
            creativeHeightPx: Int,
            displayedWidth: Double,
            displayedHeight: Double,
            displayedWidthPx: Int,
            displayedHeightPx: Int,
            offsetX: Double,
            offsetY: Double,
            offsetXPx: Int,
            offsetYPx: Int
        )
    }

    /**
     * Carries only the error pair and placementId, in the same order as HostedBannerErrorCallback
     * in IAdCallbacks.
     */
    interface BannerAdFailedToLoadCallback {
        fun onBannerAdFailedToLoad(errorCode: Int, errorMessage: String?, placementId: String?)
    }

    /**
     * The only callback here that returns a value. The result is a nullable String, so callers of
     * evaluateDisplayAttempt must handle null.
     */
    interface EvaluateDisplayAttemptCallback {
        fun evaluateDisplayAttempt(adType: Int, placementId: String?): String?
    }
}
