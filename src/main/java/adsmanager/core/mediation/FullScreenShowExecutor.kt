/*
 * Plays a resolved ShowPlan for fullscreen ads and turns each ad's listener callbacks into
 * analytics events, delegate calls and caller callbacks. show sends a single ad to showSingle,
 * whose listener shares per-show guard flags held in local variables. It sends a chain to
 * ChainShow, which opens an underlay and shows the ads one at a time, advancing currentAdPosition
 * on each close or early display failure. Both paths write into the shared AdOpportunityParams and
 * use the optional ForceCloseController, which is armed only after a display and cancelled when
 * the show ends. Reward is decided by the placement's ad type, and close and reward callbacks fire
 * at most once per show.
 */
package adsmanager.core.mediation

import adsmanager.core.adquality.IAdQualityMonitor
import adsmanager.core.adquality.NoOpAdQualityMonitor
import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.forceclose.ForceCloseController
import adsmanager.core.mediation.strategies.ShowPlan
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.content.Context

/**
 * Plays a [ShowPlan] for fullscreen ad types (interstitial, rewarded).
 *
 * Owns the show-side listener wiring: impression / click / close / reward semantics, chain
 * orchestration, force-close and show-time appharbr creative blocks. Reward resolution is by
 * **value** (`placementAdType == REWARDED`).
 */
internal class FullScreenShowExecutor(
    private val context: Context,
    adsConfig: WildAdsConfig,
    private val adsAnalytics: IAnalyticsReporter,
    private val adsDelegate: IAdsDelegate?,
    private val underlayController: IAdUnderlayController = AdUnderlayController(),
    private val forceCloseController: ForceCloseController? = null,
    /**
     * The current fullscreen-ad [Activity], or `null` when no ad screen is showing. Handed to the
     * force-close controller and finished when a force-close terminates the show. Defaults to a
     * `null` provider.
     */
    private val determineFullscreenAdActivity: () -> Activity? = { null },
    /**
     * The ad-quality monitor. On each display the displayed ad and its [Activity] are handed over via
     * [IAdQualityMonitor.monitorFullScreenAd]; on close it is released via
     * [IAdQualityMonitor.recordAdClosed]. Defaults to no-op.
     */
    private val adQuality: IAdQualityMonitor = NoOpAdQualityMonitor,
) {
    // Volatile: onConfigurationChanged may write from a different thread than the show path reads from.
    @Volatile
    private var adsConfig: WildAdsConfig = adsConfig
    // Only replaces the held config. Force-close setup reads adsConfig when a display arms the
    // guard, so a show that has already armed keeps the values that were applied then.
    fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
    }

    /**
     * Run a resolved [plan]. The delegate's terminal callbacks and the analytics close/failure all
     * fire from the show listeners.
     *
     * [onAdRewarded] / [onAdClosed] are caller-supplied callbacks paralleling [adsDelegate]'s
     * `adRewarded` / `adClosed`. [onAdDisplayed] receives `null` on display or the error on failure.
     */
    fun show(
        plan: ShowPlan,
        determinePresentingActivity: () -> Activity,
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit
    ) {
        // Both branches return right away. All results reach the caller later, through the
        // callbacks passed here.
        when (plan) {
            is ShowPlan.Single -> showSingle(
                plan.ad,
                determinePresentingActivity,
                adOpportunity,
                onAdRewarded,
                onAdClosed,
                onAdDisplayed
            )

            is ShowPlan.Chain -> ChainShow(
                plan,
                determinePresentingActivity,
                adOpportunity,
                onAdRewarded,
                onAdClosed,
                onAdDisplayed
            ).start()
        }
    }

    /**
     * Shows one ad. Reward is value-gated (`placementAdType == REWARDED`):
     *  - Earn: reward fires when the ad reports it via [IWildFullScreenAdListener.onAdRewarded].
     *  - Close: an interstitial shown on a rewarded placement earns on close.
     * `viewOpportunitySuccess` fires on close, whether or not the user earned the reward.
     */
    private fun showSingle(
        adToShow: IWildFullScreenAd,
        determinePresentingActivity: () -> Activity,
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit
    ) {
        // The attempt is reported before the ad is asked to show, so a display failure still
        // follows a recorded attempt. A total of 1 makes the single path's position fields read "1
        // of 1".
        adsAnalytics.viewAttempt(adOpportunity.getAdsViewParams(adToShow.adInfo))
        adOpportunity.totalAdsToBeShown = 1
        // Per-show guards: no double reward, no double close.
        var rewardGranted = false
        // Also read by the DISPLAY creative-block branch, so a block that arrives after the close
        // is ignored.
        var closeAlreadyReported = false
        // This show armed the force-close guard — gates the snapshot so it never imports totals
        // from a prior show.
        var armedThisShow = false

        // Activity resolved once at show time.
        val activity = determinePresentingActivity.invoke()

        /** Freezes the force-close summary into [params] when this show armed the guard. */
        fun snapshotForceClose(params: AdOpportunityParams) {
            // Without the armedThisShow gate, a show whose guard was never armed would report
            // whatever summary the shared controller still holds from an earlier show. Such a show
            // reports null instead.
            params.forceClose = if (armedThisShow) forceCloseController?.summary() else null
        }

        // Four paths lead here: the ad's own reward, an interstitial closing on a rewarded
        // placement, a force-close and an on-screen creative block. The rewardGranted flag means
        // only the first of them rewards. The snapshot is taken before viewReward so the reward
        // event carries the force-close summary.
        fun grantReward(params: AdOpportunityParams, info: WildAdInfo) {
            if (!rewardGranted) {
                rewardGranted = true
                snapshotForceClose(params)
                adsAnalytics.viewReward(params, info)
                adsDelegate?.adRewarded(params.adOpportunityData)
                onAdRewarded?.invoke(params.adOpportunityData)
            }
        }

        // Runs at most once per show, whether the close comes from the SDK or from force-close.
        // Order: close analytics, opportunity success, quality release, a possible reward,
        // delegate adClosed, caller onAdClosed, then the guard is disarmed. Example: an
        // interstitial on a rewarded placement triggers viewClose, then viewOpportunitySuccess,
        // then viewReward and adRewarded, and only then adClosed.
        fun reportClose(params: AdOpportunityParams, info: WildAdInfo) {
            if (closeAlreadyReported) return
            closeAlreadyReported = true
            // Final tally: a single show always ends at position 1.
            params.currentAdPosition = 1
            snapshotForceClose(params)
            adsAnalytics.viewClose(params, info)
            adsAnalytics.viewOpportunitySuccess(params)
            adQuality.recordAdClosed(info.adUnitId, null)
            // An interstitial on a rewarded placement never reports a reward itself, so it earns on close.
            if (params.placementAdType == AdType.REWARDED && info.adType == AdType.INTERSTITIAL) {
                grantReward(params, info)
            }
            adsDelegate?.adClosed(params.adOpportunityData)
            onAdClosed?.invoke(params.adOpportunityData)
            // The guard is disarmed last, after every close report, so its summary was already
            // frozen into params.
            forceCloseController?.cancel()
        }

        // Arms the force-close guard once the ad is displayed, if the placement config allows it
        // for the displayed ad's network.
        fun setupForceCloseOverlay(info: WildAdInfo) {
            // Without a controller, armedThisShow stays false and every snapshot writes null.
            val controller = forceCloseController ?: return
            val pc = adsConfig.getFullscreenSpecificConfig(adOpportunity.placementId, adOpportunity.placementAdType)
            val allowed = pc.isForceCloseAllowed(info.adNetwork)
            // applyConfig runs even when force-close is not allowed, so the controller always
            // receives this placement's state and delay before the early return.
            controller.applyConfig(allowed, pc.forceCloseDelaySeconds)
            if (!allowed) return
            armedThisShow = true
            // Arms with the ad-Activity provider. The lambda runs only if the guard fires before
            // cancel().
            controller.arm(
                determineFullscreenAdActivity,
            ) {
                // On a rewarded placement the reward is granted before the close is reported,
                // whatever the ad type, so a forced-out user still earns. reportClose then skips
                // the reward because rewardGranted is already set.
                if (adOpportunity.placementAdType == AdType.REWARDED) grantReward(adOpportunity, info)
                reportClose(adOpportunity, info)
                // Finish the fullscreen ad Activity, if any; failures are ignored.
                runCatching { determineFullscreenAdActivity.invoke()?.finish() }
            }
        }

        // The ad is shown from the same Activity that is later handed to the ad-quality monitor.
        adToShow.show(object : IWildFullScreenAdListener {
            // Success path: record the impression, report analytics, notify the delegate and the
            // monitor, tell the caller, then arm the guard.
            override fun onAdDisplayed(adInfo: WildAdInfo, paidImpressionPending: Boolean) {
                adOpportunity.recordAdImpression(adInfo)
                // When the paid impression is still pending, viewDisplay is sent now and viewStart
                // is deferred to onAdImpressionPaid. Otherwise viewStart is sent immediately.
                if (paidImpressionPending) adsAnalytics.viewDisplay(adOpportunity, adInfo) else adsAnalytics.viewStart(
                    adOpportunity,
                    adInfo
                )
                adsDelegate?.run {
                    adDisplayed(adOpportunity.adOpportunityData)
                    adImpression(adInfo, adOpportunity.placementId)
                }
                // Hand off the displayed ad and the Activity it was shown from.
                adQuality.monitorFullScreenAd(adInfo, adOpportunity, activity, adToShow.displayedAd())
                // A null error tells the caller the ad is on screen.
                onAdDisplayed(null, adOpportunity)
                // The force-close guard is armed only after the display callback.
                setupForceCloseOverlay(adInfo)
            }

            override fun onAdImpressionPaid(adInfo: WildAdInfo) {
                adsAnalytics.viewStart(adOpportunity, adInfo)
            }

            // A failure leaves closeAlreadyReported and rewardGranted untouched. The caller learns
            // of it only through onAdDisplayed with the error, and the delegate gets no close.
            override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {
                // No ad screen happened: no close and no reward.
                forceCloseController?.cancel()
                adsAnalytics.viewFail(error, adOpportunity, adInfo)
                onAdDisplayed(error, adOpportunity)
            }

            override fun onAdClicked(adInfo: WildAdInfo) {
                adsAnalytics.viewClick(adOpportunity, adInfo)
                adsDelegate?.adClicked(adOpportunity.adOpportunityData)
            }

            // Goes through the guarded reportClose, so an SDK close that follows a force-close
            // adds no second report.
            override fun onAdClosed(adInfo: WildAdInfo) = reportClose(adOpportunity, adInfo)

            // Repeated reward reports are absorbed by rewardGranted.
            override fun onAdRewarded(adInfo: WildAdInfo) {
                // The ad itself reports the earned reward; only a rewarded placement rewards.
                if (adOpportunity.placementAdType == AdType.REWARDED) grantReward(adOpportunity, adInfo)
            }

            // Loading has already happened by the time a plan is shown, so this callback is
            // ignored here.
            override fun onAdLoaded(adInfo: WildAdInfo) {
            }

            // SHOW-stage blocks happen before anything appears on screen: they are reported and
            // logged only, with no close, reward or caller callback.
            override fun onCreativeBlocked(block: CreativeBlock, adInfo: WildAdInfo?) {
                when (block.stage) {
                    CreativeBlockStage.SHOW -> reportBlockedBeforeDisplay(
                        block,
                        adToShow,
                        adInfo,
                        adOpportunity
                    )

                    // The block is reported before creativeClose is set, and the field then
                    // carries the cause into the later viewClose. This branch grants the reward
                    // but does not report the close itself.
                    CreativeBlockStage.DISPLAY -> {
                        // Nothing to do once the close was already reported.
                        if (closeAlreadyReported) return
                        reportCreativeBlock(block, adToShow, adInfo, adOpportunity)
                        adOpportunity.creativeClose = block.incident.cause
                        // The ad was shown and closed by appharbr: a rewarded placement still earns
                        // once something was displayed.
                        val lastDisplayed = adOpportunity.displayedAdInfos.lastOrNull()
                        if (adOpportunity.placementAdType == AdType.REWARDED && lastDisplayed != null) {
                            // When the block carries no adInfo, the last displayed ad stands in
                            // for it. The lastDisplayed check means a block before any display
                            // never rewards.
                            grantReward(adOpportunity, adInfo ?: lastDisplayed)
                        }
                        WildLogger.log(
                            "[Show] appharbr closed the ad on screen cause=${block.incident.cause} " +
                                showLogTypes(adToShow, adInfo, adOpportunity) + " reward_granted=$rewardGranted",
                            LogLevel.INFO,
                        )
                    }

                    // Load-time and cache-time blocks do not concern a show in progress.
                    CreativeBlockStage.LOAD,
                    CreativeBlockStage.CACHED -> Unit
                }
            }
        }, adOpportunity.placementId, activity)
    }

    /**
     * Reports an appharbr creative block for the shown ad.
     */
    private fun reportCreativeBlock(
        block: CreativeBlock,
        ad: IWildFullScreenAd,
        adInfo: WildAdInfo?,
        adOpportunity: AdOpportunityParams,
    ) {
        // The ad's configured type and ad unit id are used because adInfo may be null here.
        adsAnalytics.creativeBlocked(
            block = block,
            mediation = adOpportunity.mediationId,
            adType = ad.adType,
            adUnitId = ad.adUnitConfig.adUnitId,
            adInfo = adInfo,
            opportunity = adOpportunity,
        )
    }

    // Used by both paths for SHOW-stage blocks: the analytics event plus an INFO log that includes
    // the placement id.
    private fun reportBlockedBeforeDisplay(
        block: CreativeBlock,
        ad: IWildFullScreenAd,
        adInfo: WildAdInfo?,
        adOpportunity: AdOpportunityParams,
    ) {
        reportCreativeBlock(block, ad, adInfo, adOpportunity)
        WildLogger.log(
            "[Show] ad blocked by appharbr before display " +
                showLogTypes(ad, adInfo, adOpportunity) +
                " placement=${adOpportunity.placementId}",
            LogLevel.INFO,
        )
    }

    /**
     * Ad type description for the appharbr show logs: the reported ad type, plus the placement ad
     * type only when the two differ.
     */
    private fun showLogTypes(
        ad: IWildFullScreenAd,
        adInfo: WildAdInfo?,
        adOpportunity: AdOpportunityParams
    ): String {
        // The reported type wins and falls back to the ad's configured type when adInfo is null.
        // Example: an interstitial on a rewarded placement gives "ad_type=INTERSTITIAL
        // placement_ad_type=REWARDED", and a rewarded ad gives "ad_type=REWARDED".
        val adType = adInfo?.reportedAdType ?: ad.adType
        val placementAdType = adOpportunity.placementAdType
        return when {
            adType == placementAdType -> "ad_type=$adType"
            else -> "ad_type=$adType placement_ad_type=$placementAdType"
        }
    }

    /**
     * Per-chain show state. [start] opens the underlay, whose timer is given
     * [ShowPlan.Chain.secondsToSkip]; [showCurrentAd] shows the ad at the current position inside
     * it and advances on every close.
     *
     * `viewClose` fires per ad. Rewarding and the close callbacks happen once, when the chain ends
     * (last ad closed, a display failure with no ad left to try, or force-close).
     */
    private inner class ChainShow(
        private val plan: ShowPlan.Chain,
        private val determinePresentingActivity: () -> Activity,
        val adOpportunity: AdOpportunityParams,
        private val onAdRewarded: ((AdOpportunityData) -> Unit)?,
        private val onAdClosed: ((AdOpportunityData) -> Unit)?,
        val onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit,
    ) {
        /**
         * Positions run from 0 to chainLength - 1. currentAdPosition equal to chainLength marks
         * the end of the chain.
         */
        val chainLength: Int get() = plan.ads.size

        /**
         * True once THIS chain armed the force-close guard. Gates [snapshotForceClose] so it never
         * imports totals from a prior chain.
         */
        @Volatile private var forceCloseArmedThisChain = false

        /**
         * Set once force-close has terminated this opportunity; later lifecycle callbacks are ignored.
         */
        @Volatile
        var forceCloseTerminated = false

        /**
         * The total is set before the underlay opens, so every event carries the chain length. No
         * ad is shown until the underlay calls onShowFirstAd, and the ad shown first is the one at
         * the position the opportunity holds on entry.
         */
        fun start() {
            adOpportunity.totalAdsToBeShown = chainLength
            underlayController.open(
                context,
                plan.secondsToSkip,
                onShowFirstAd = { showCurrentAd() },
                onClick = { adsAnalytics.adUnderlaySkipped(adOpportunity) },
            )
        }

        /**
         * Configures and arms the force-close guard after the FIRST ad is displayed. Force-close is
         * allowed only if the chain has ads and every ad's network allows it.
         */
        private fun setupForceClose(
            adInfo: WildAdInfo,
        ) {
            // Without a controller, forceCloseArmedThisChain stays false and snapshots write null.
            val controller = forceCloseController ?: return
            val pc = adsConfig.getFullscreenSpecificConfig(adOpportunity.placementId, adOpportunity.placementAdType)
            // An ad without a known network is checked as UNKNOWN.
            val allowed = plan.ads.isNotEmpty() && plan.ads.all { ad ->
                pc.isForceCloseAllowed(ad.adInfo?.adNetwork ?: AdNetwork.UNKNOWN)
            }
            // The delay comes from the plan, not from the placement config the single path uses.
            controller.applyConfig(allowed, plan.forceCloseDelaySeconds)
            if (!allowed) return
            forceCloseArmedThisChain = true
            // The lambda closes over the first displayed ad's info, and forceCloseSequence reports
            // that ad as the closed one.
            controller.arm(determineFullscreenAdActivity) {
                forceCloseSequence(adInfo)
            }
        }

        /*
         * Terminates the whole chain on force-close: finishes the ad Activity, releases the underlay,
         * reports the close and success, then the chain reward and the close callbacks.
         */
        private fun forceCloseSequence(adInfo: WildAdInfo) {
            // The flag is set before any other step. Every listener's isStale then turns true, so
            // later SDK closes, failures or blocks add nothing.
            if (forceCloseTerminated) return
            forceCloseTerminated = true
            runCatching { determineFullscreenAdActivity.invoke()?.finish() }
            underlayController.cancelFallbacks()
            underlayController.close()
            // Reports the chain as complete. Example: a three-ad chain forced out during the ad at
            // index 1 reports position 3.
            adOpportunity.currentAdPosition = adOpportunity.totalAdsToBeShown
            snapshotForceClose()
            adsAnalytics.viewClose(adOpportunity, adInfo)
            // Cleared after viewClose, so a pending on-screen block cause goes with the close
            // event but not with the success event.
            adOpportunity.creativeClose = null
            adsAnalytics.viewOpportunitySuccess(adOpportunity)
            // Release the last displayed ad, falling back to the ad that armed the guard.
            val closedAdInfo = adOpportunity.displayedAdInfos.lastOrNull() ?: adInfo
            adQuality.recordAdClosed(closedAdInfo.adUnitId, null)
            // The summary was already frozen above, so the reward event carries it without another
            // snapshot.
            if (earnsChainReward()) {
                adsAnalytics.viewReward(adOpportunity, adInfo)
                adsDelegate?.adRewarded(adOpportunity.adOpportunityData)
                onAdRewarded?.invoke(adOpportunity.adOpportunityData)
            }
            adsDelegate?.adClosed(adOpportunity.adOpportunityData)
            onAdClosed?.invoke(adOpportunity.adOpportunityData)
            forceCloseController?.cancel()
        }

        /**
         * Freezes the force-close summary into the opportunity, only when THIS chain armed the guard.
         */
        private fun snapshotForceClose() {
            // Reads the shared controller, so the gate keeps a chain that never armed from
            // reporting another show's summary.
            adOpportunity.forceClose = if (forceCloseArmedThisChain) forceCloseController?.summary() else null
        }

        /**
         * A rewarded placement earns once any ad of the chain was displayed.
         */
        private fun earnsChainReward(): Boolean =
            adOpportunity.placementAdType == AdType.REWARDED &&
                    adOpportunity.displayedAdInfos.isNotEmpty()

        /**
         * Grants the chain reward if earned, then fires the close callbacks.
         */
        private fun rewardAndClose(adInfo: WildAdInfo) {
            // The reward comes before adClosed, matching the single path. It is reached only from
            // the terminal close and from a failure after something was displayed.
            if (earnsChainReward()) {
                snapshotForceClose()
                adsAnalytics.viewReward(adOpportunity, adInfo)
                adsDelegate?.adRewarded(adOpportunity.adOpportunityData)
                onAdRewarded?.invoke(adOpportunity.adOpportunityData)
            }
            adsDelegate?.adClosed(adOpportunity.adOpportunityData)
            onAdClosed?.invoke(adOpportunity.adOpportunityData)
        }

        /**
         * Runs for the first ad, after each close and after each early failure. It reads the ad at
         * currentAdPosition, so callers raise the position and check it against chainLength before
         * calling.
         */
        fun showCurrentAd() {
            adOpportunity.awaitNextAdImpression()
            // A cause left by the previous ad's on-screen block must not carry over to this ad's
            // events.
            adOpportunity.creativeClose = null
            val ad = plan.ads[adOpportunity.currentAdPosition]
            adsAnalytics.viewAttempt(adOpportunity.getAdsViewParams(ad.adInfo))
            // Unlike the single path, the Activity is resolved again for each ad in the chain.
            val activity = determinePresentingActivity.invoke()
            ad.show(
                object : IWildFullScreenAdListener {
                    // One listener per shown ad. It goes stale once it handed off to the next ad
                    // or the opportunity was force-closed.
                    private var handedOff = false
                    // A listener counts as stale once it has handed the chain to the next ad or
                    // the chain was force-closed. Stale listeners drop lifecycle callbacks, but
                    // clicks are still reported.
                    private fun isStale(): Boolean = handedOff || forceCloseTerminated

                    override fun onAdDisplayed(
                        adInfo: WildAdInfo,
                        paidImpressionPending: Boolean
                    ) {
                        if (isStale()) return
                        adOpportunity.recordAdImpression(adInfo)
                        if (paidImpressionPending) adsAnalytics.viewDisplay(adOpportunity, adInfo) else adsAnalytics.viewStart(
                            adOpportunity,
                            adInfo
                        )
                        adsDelegate?.adImpression(adInfo, adOpportunity.placementId)
                        adQuality.monitorFullScreenAd(adInfo, adOpportunity, activity, ad.displayedAd())
                        // Size 1 means this is the chain's first successful display. Caller,
                        // delegate and guard arming happen only then. Example: if index 0 failed
                        // and index 1 displayed, they fire on index 1.
                        if (adOpportunity.displayedAdInfos.size == 1) {
                            adsDelegate?.adDisplayed(adOpportunity.adOpportunityData)
                            onAdDisplayed(null, adOpportunity)
                            // Arm the force-close guard after the FIRST ad is displayed.
                            setupForceClose(adInfo)
                        }
                        // Runs when the ad at index 1 is displayed, whether it followed a close or
                        // a failed first ad.
                        if (adOpportunity.currentAdPosition == 1) underlayController.scheduleSecondAdStartFallback()
                    }

                    override fun onAdImpressionPaid(adInfo: WildAdInfo) {
                        if (isStale()) return
                        adsAnalytics.viewStart(adOpportunity, adInfo)
                    }

                    // The guard is cancelled on any failure, even mid-chain.
                    override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {
                        if (isStale()) return
                        forceCloseController?.cancel()
                        adsAnalytics.viewFail(error, adOpportunity, adInfo)
                        val empty = adOpportunity.displayedAdInfos.isEmpty()
                        // Nothing displayed yet and another ad is left: try the next one.
                        if (empty && adOpportunity.currentAdPosition + 1 < chainLength) {
                            // Set before the next show, so this listener drops any late callbacks
                            // from the failed ad.
                            handedOff = true
                            adOpportunity.currentAdPosition++
                            underlayController.scheduleFirstAdEndFallback()
                            showCurrentAd()
                            return
                        }
                        underlayController.cancelFallbacks()
                        underlayController.close()
                        underlayController.startCountdown()
                        // Nothing was ever displayed and no ad is left: the caller gets the error,
                        // and there is no success, reward or close callback.
                        if (empty) {
                            onAdDisplayed(error, adOpportunity)
                            return
                        }
                        // At least one ad was displayed, so the chain ends as a success with its
                        // reward decision and close callbacks.
                        adsAnalytics.viewOpportunitySuccess(adOpportunity)
                        rewardAndClose(adInfo)
                    }

                    override fun onAdClicked(adInfo: WildAdInfo) {
                        adsAnalytics.viewClick(adOpportunity, adInfo)
                        adsDelegate?.adClicked(adOpportunity.adOpportunityData)
                    }

                    // Per-ad rewards are ignored. earnsChainReward decides at the end of the
                    // chain.
                    override fun onAdRewarded(adInfo: WildAdInfo) {
                        // The chain reward is granted when the chain ends.
                    }

                    // Loading has already happened by the time a plan is shown, so this callback
                    // is ignored here.
                    override fun onAdLoaded(adInfo: WildAdInfo) {
                    }

                    override fun onAdClosed(adInfo: WildAdInfo) {
                        if (isStale()) return
                        // The position is raised first, so viewClose carries a 1-based count.
                        // Example: in a two-ad chain, closing index 0 gives 1, which is not 2, so
                        // index 1 is shown. Closing it gives 2, which equals the chain length, so
                        // the chain ends.
                        adOpportunity.currentAdPosition++
                        snapshotForceClose()
                        adsAnalytics.viewClose(adOpportunity, adInfo)
                        adOpportunity.creativeClose = null
                        adQuality.recordAdClosed(adInfo.adUnitId, null)
                        // The guard is cancelled only at the end of the chain, so it stays armed
                        // across the ads in between.
                        if (adOpportunity.currentAdPosition == chainLength) {
                            // Chain terminal — disarm the force-close guard before reporting.
                            forceCloseController?.cancel()
                            underlayController.cancelFallbacks()
                            underlayController.close()
                            underlayController.startCountdown()
                            adsAnalytics.viewOpportunitySuccess(adOpportunity)
                            rewardAndClose(adInfo)
                        } else {
                            // Position 1 here means the first ad has just closed.
                            if (adOpportunity.currentAdPosition == 1) underlayController.scheduleFirstAdEndFallback()
                            showCurrentAd()
                        }
                    }

                    // Unlike the single path, this listener never rewards on a block. It relies on
                    // isStale rather than a close flag.
                    override fun onCreativeBlocked(
                        block: CreativeBlock,
                        adInfo: WildAdInfo?
                    ) {
                        if (isStale()) return
                        when (block.stage) {
                            CreativeBlockStage.SHOW -> reportBlockedBeforeDisplay(
                                block,
                                ad,
                                adInfo,
                                adOpportunity
                            )

                            // The cause is stored so the following viewClose for this ad carries
                            // it. The close handler then clears it.
                            CreativeBlockStage.DISPLAY -> {
                                reportCreativeBlock(block, ad, adInfo, adOpportunity)
                                adOpportunity.creativeClose = block.incident.cause
                                WildLogger.log(
                                    "[Show] appharbr closed the ad on screen cause=${block.incident.cause} " +
                                        showLogTypes(ad, adInfo, adOpportunity) +
                                        " chain_position=${adOpportunity.currentAdPosition}",
                                    LogLevel.INFO,
                                )
                            }

                            // Load-time and cache-time blocks do not concern a chain in progress.
                            CreativeBlockStage.LOAD,
                            CreativeBlockStage.CACHED -> Unit
                        }
                    }
                },
                adOpportunity.placementId,
                activity
            )
        }
    }
}
