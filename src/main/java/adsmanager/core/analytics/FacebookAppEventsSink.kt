/*
 * Sends ad impression revenue to Meta App Events and reports each attempt as a MetaSendResult.
 * Each call checks readiness first, then builds the event params and logs through an
 * AppEventsLogger that is created on first use and then cached. A LinkageError turns isAvailable
 * off for good on this instance. Calls made before Meta is ready return NOT_INITIALIZED and warn
 * only once.
 */
package adsmanager.core.analytics

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger

import android.content.Context
import android.os.Bundle

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger

/**
 * Default [MetaAdRevenueSink] backed by the Facebook App Events SDK. A missing or unusable SDK
 * disables this sink instead of throwing.
 *
 * Readiness is injectable (default: [FacebookSdk.isInitialized] and [FacebookSdk.isFullyInitialized]).
 */
internal class FacebookAppEventsSink(
    private val context: Context,
    private val isMetaReady: () -> Boolean = { FacebookSdk.isInitialized() && FacebookSdk.isFullyInitialized() }
) : MetaAdRevenueSink {

    // Volatile so that a logger created on one thread is visible to calls made on other threads.
    @Volatile
    private var logger: AppEventsLogger? = null

    @Volatile
    private var warnedNotInitialized = false

    // Once false it never becomes true again for this instance, because only the LinkageError
    // handler writes it.
    @Volatile
    var isAvailable: Boolean = true
        private set

    override fun logAdImpression(revenue: Double, currency: String?, adType: String?): MetaSendResult {
        // Never attempt again once the runtime classes have proven unusable.
        if (!isAvailable) return MetaSendResult.UNAVAILABLE
        // isMetaReady sits inside the try because its default touches FacebookSdk, and a missing
        // SDK class surfaces as NoClassDefFoundError, which is a LinkageError.
        try {
            // Don't create the logger until Meta is ready.
            if (!isMetaReady()) {
                warnNotInitializedOnce()
                return MetaSendResult.NOT_INITIALIZED
            }
            val params = Bundle().apply {
                putString("fb_currency", currency)
                // "ad_type" is a custom param.
                adType?.let { putString("ad_type", it) }
            }
            val facebookLogger = logger ?: AppEventsLogger.newLogger(context).also { logger = it }
            facebookLogger.logEvent(
                AppEventsConstants.EVENT_NAME_AD_IMPRESSION,
                revenue,
                params
            )
            // Only LinkageError is caught here, so any other exception from the SDK reaches the
            // caller.
            return MetaSendResult.SENT
        } catch (e: LinkageError) {
            // SDK classes are unusable: disable this sink.
            isAvailable = false
            WildLogger.log(
                "[Analytics] trackFacebookAdRevenue is on but the Meta SDK is not usable in this app; " +
                    "Meta ad revenue is off for this run error=${e.javaClass.simpleName}",
                LogLevel.WARNING
            )
            return MetaSendResult.UNAVAILABLE
        }
    }

    // Limits the readiness warning to one log line per instance, however many impressions arrive
    // before Meta is ready.
    private fun warnNotInitializedOnce() {
        if (warnedNotInitialized) return
        warnedNotInitialized = true
        WildLogger.log(
            "[Analytics] trackFacebookAdRevenue is on but the Meta SDK is not initialized or not fully " +
                "initialized (auto-init off and FacebookSdk.fullyInitialize() not called); impressions are not " +
                "sent to Meta until the game fully initializes it",
            LogLevel.WARNING
        )
    }
}
