package com.drabeza.playkids.pkxd.plugins

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.drabeza.playkids.pkcore.analytics.UnityEncodedPrimitiveData
import com.drabeza.playkids.pkxd.utils.LogUtils

/**
 * Forwards analytics events requested by Unity to Firebase Analytics, unwrapping the
 * Unity encoded parameters on native.
 */
internal object FirebaseAnalyticsPlugin : UnityPlugin() {

    /**
     * Null until start runs. The dedicated event loggers dereference it with !! and throw if
     * called before start, while logEvent skips the event.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Initialize the [FirebaseAnalyticsPlugin]
     * @param context Context to be used to access the [FirebaseAnalytics] Service builder
     */
    fun start(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * Logs an earn virtual currency event.
     *
     * @param wrappedParameters As a [HashMap] with Unity encoded [UnityEncodedPrimitiveData] objects
     */
    fun logEarnVirtualCurrencyEvent(wrappedParameters: HashMap<String, String>) {
        // Keys are mapped by name, not by encoded type: "value" is always read as a double and
        // "name" as a string. Other keys are only logged.
        val bundle = Bundle()
        // Each value must be JSON for UnityEncodedPrimitiveData. Gson throws on malformed JSON,
        // and the event is then not logged.
        wrappedParameters.forEach { entry ->
            val primitive = Gson().fromJson(entry.value, UnityEncodedPrimitiveData::class.java)
            when (entry.key) {
                "value" -> bundle.putDouble(FirebaseAnalytics.Param.VALUE, primitive.dataAsDouble)
                "name" -> bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, primitive.dataAsString)
                else -> LogUtils.DebugLog("[FirebaseAnalyticsPlugin] unnecessary field passed")
            }
        }
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle)
    }

    /**
     * Logs a spend virtual currency event.
     *
     * @param wrappedParameters As a [HashMap] with Unity encoded [UnityEncodedPrimitiveData]
     */
    fun logSpendVirtualCurrencyEvent(wrappedParameters: HashMap<String, String>) {
        // Same mapping as the earn event, plus "item" as the item name. A key that is not passed
        // is absent from the bundle and is not defaulted.
        val bundle = Bundle()
        wrappedParameters.forEach { entry ->
            val primitive = Gson().fromJson(entry.value, UnityEncodedPrimitiveData::class.java)
            when (entry.key) {
                "name" -> bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, primitive.dataAsString)
                "item" -> bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, primitive.dataAsString)
                "value" -> bundle.putDouble(FirebaseAnalytics.Param.VALUE, primitive.dataAsDouble)
                else -> LogUtils.DebugLog("[FirebaseAnalyticsPlugin] unnecessary field passed")
            }
        }
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle)
    }

    /**
     * Logs a login event.
     * The params bundle should have a key for method stating the just logged in identity provider.
     * @param wrappedParameters As a [HashMap] with Unity encoded [UnityEncodedPrimitiveData]
     */
    fun logLoginEvent(wrappedParameters: HashMap<String, String>) {
        // Only "method" is forwarded. The event is still logged without it when the key is
        // missing.
        val bundle = Bundle()
        wrappedParameters.forEach { entry ->
            val primitive = Gson().fromJson(entry.value, UnityEncodedPrimitiveData::class.java)
            when (entry.key) {
                "method" -> bundle.putString(FirebaseAnalytics.Param.METHOD, primitive.dataAsString)
                else -> LogUtils.DebugLog("[FirebaseAnalyticsPlugin] unnecessary field passed")
            }
        }
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
    }

    /**
     * Logs a sign up event.
     * The params bundle should have a key for method stating the used identity provider.
     * @param wrappedParameters As a [HashMap] with Unity encoded [UnityEncodedPrimitiveData] objects
     */
    fun logSignUpEvent(wrappedParameters: HashMap<String, String>) {
        val bundle = Bundle()
        wrappedParameters.forEach { entry ->
            val primitive = Gson().fromJson(entry.value, UnityEncodedPrimitiveData::class.java)
            when (entry.key) {
                "method" -> bundle.putString(FirebaseAnalytics.Param.METHOD, primitive.dataAsString)
                else -> LogUtils.DebugLog("[FirebaseAnalyticsPlugin] unnecessary field passed")
            }
        }
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle)
    }

    /**
     * Logs a generic event with the given name and parameters
     *
     * @param eventName As a [String] for the event string
     * @param parameters As a [HashMap] with Unity encoded [UnityEncodedPrimitiveData] objects
     * @param eventRevision As an [Int] revision of the event, added to the parameters
     */
    fun logEvent(eventName: String, parameters: HashMap<String, String>, eventRevision: Int) {
        // eventRevision is added after unwrapping, so it overwrites any parameter that Unity also
        // sent as "eventRevision".
        val bundle = unwrapParametersWithUnityEncodedPrimitiveData(parameters).also {
            it.putInt("eventRevision", eventRevision)
        }
        firebaseAnalytics?.logEvent(eventName, bundle)
    }

    /**
     * Unwrap the parameters received from Unity
     * @param wrappedParameters As a [HashMap] with Unity encoded [UnityEncodedPrimitiveData] objects
     * @return Returns a Bundle containing wrapped parameters passed by Unity Encoded data (Unity2Android)
     */
    private fun unwrapParametersWithUnityEncodedPrimitiveData(wrappedParameters: HashMap<String, String>)
            : Bundle {
        // Keys pass through unchanged, and the bundle type follows the encoded type. For example,
        // an Int entry is stored with putInt. Entries with an unrecognized type are left out.
        return Bundle().apply {
            for ((paramKey, paramValue) in wrappedParameters) {
                val primitive = Gson().fromJson(paramValue, UnityEncodedPrimitiveData::class.java)
                when (primitive.getPrimitiveType()) {
                    UnityEncodedPrimitiveData.PrimitiveType.String ->
                        putString(paramKey, primitive.dataAsString)
                    UnityEncodedPrimitiveData.PrimitiveType.Bool ->
                        putBoolean(paramKey, primitive.dataAsBoolean)
                    UnityEncodedPrimitiveData.PrimitiveType.Int ->
                        putInt(paramKey, primitive.dataAsInt)
                    UnityEncodedPrimitiveData.PrimitiveType.Float ->
                        putFloat(paramKey, primitive.dataAsFloat)
                    UnityEncodedPrimitiveData.PrimitiveType.Double ->
                        putDouble(paramKey, primitive.dataAsDouble)
                    else -> LogUtils.DebugLog("[FirebaseAnalyticsPlugin] Unknown type passed")
                }
            }
        }
    }
}
