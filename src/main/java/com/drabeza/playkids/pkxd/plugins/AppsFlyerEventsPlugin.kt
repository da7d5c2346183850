/*
 * Wraps the AppsFlyer SDK for the Unity side. It starts the SDK with a conversion listener, logs
 * purchase, ad, login and registration events, and stores a third-party data-sharing preference in
 * SharedPreferences. start must run first, because event logging and the preference reads and
 * writes all use the context it stores. Before that, events are dropped and sharing reads as
 * allowed. The public attribution fields are filled by CustomAppsFlyerConversionListener and read
 * through the getters.
 */
package com.drabeza.playkids.pkxd.plugins

import android.content.Context

import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.drabeza.playkids.pkxd.base.CustomAppsFlyerConversionListener

import java.util.HashMap

object AppsFlyerEventsPlugin : UnityPlugin() {

    private const val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"
    private const val AF_SHARED_PREFERENCES_KEY = "AF_shared_preferences"
    private const val AF_THIRD_PARTY_SHARED_KEY = "apps_flyer_third_party_shared_preferences"

    private var applicationContext: Context? = null
    var mediaSource: String? = null
    var campaign: String? = null
    var afStatus: String? = null
    /**
     * Set to true by the listener on the first successful conversion callback.
     */
    var receivedInformation = false

    fun start(context: Context) {
        applicationContext = context
        val conversionListener: AppsFlyerConversionListener = CustomAppsFlyerConversionListener()
        // Tells the SDK to hold its launch reporting until a customer user ID is set.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true)
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, context)
        // Applies the stored preference at startup, so an earlier opt-out takes effect before any
        // event is sent.
        disableDataSharingWithPartnersIfNecessary()
    }

    fun getUserMediaSource() = mediaSource

    fun getUserCampaign() = campaign

    fun getAFStatus() = afStatus

    fun getIfInformationWasReceived() = receivedInformation

    fun logPurchaseEvent(price: Float, currency: String, contentId: String, contentType: String) {
        val eventValue: MutableMap<String, Any> = HashMap()
        // The price goes in as a Float under the revenue key, with its currency sent separately.
        eventValue["af_revenue"] = price
        eventValue["af_content_type"] = contentType
        eventValue["af_content_id"] = contentId
        eventValue["af_currency"] = currency

        logAFEvent(AFInAppEventType.PURCHASE, eventValue)
    }

    fun logAdViewEvent(adType: String) {
        val eventValue: MutableMap<String, Any> = HashMap()
        eventValue["af_adrev_ad_type"] = adType

        logAFEvent(AFInAppEventType.AD_VIEW, eventValue)
    }

    fun logAdClickEvent(adType: String) {
        val eventValue: MutableMap<String, Any> = HashMap()
        eventValue["af_adrev_ad_type"] = adType

        logAFEvent(AFInAppEventType.AD_CLICK, eventValue)
    }

    /**
     * Only ever turns sharing off. A true preference leaves the SDK's current filter as it is.
     */
    fun disableDataSharingWithPartnersIfNecessary() {
        if (!isEventDataSharedWithThirdParty()) {
            AppsFlyerLib.getInstance().setSharingFilterForAllPartners()
        }
    }

    /**
     * Without a stored context, the event is discarded without any error.
     */
    private fun logAFEvent(type: String, eventValue: Map<String, Any>) {
        applicationContext?.let {
            AppsFlyerLib.getInstance().logEvent(it, type, eventValue)
        }
    }

    fun isEventDataSharedWithThirdParty(): Boolean {
        applicationContext?.let {
            // Defaults to true when nothing has been saved yet.
            return it.getSharedPreferences(AF_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).getBoolean(AF_THIRD_PARTY_SHARED_KEY, true)
        }

        // Reached only before start has stored a context, so sharing then counts as allowed.
        return true
    }

    fun setEventDataSharedToThirdParty(isShared: Boolean) {
        applicationContext?.let {
            val editor = it.getSharedPreferences(AF_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit()
            editor.putBoolean(AF_THIRD_PARTY_SHARED_KEY, isShared)
            // apply writes in the background. The new value affects the SDK only when
            // disableDataSharingWithPartnersIfNecessary runs again.
            editor.apply()
        }
    }

    /* Default Events */

    fun logLoginEvent() {
        // A login is logged with an empty value map.
        val eventValue: MutableMap<String, Any> = HashMap()

        logAFEvent(AFInAppEventType.LOGIN, eventValue)
    }

    fun logRegistrationEvent(method: String) {
        val eventValue: MutableMap<String, Any> = HashMap()
        eventValue["af_registration_method"] = method

        logAFEvent(AFInAppEventType.COMPLETE_REGISTRATION, eventValue)
    }
}
