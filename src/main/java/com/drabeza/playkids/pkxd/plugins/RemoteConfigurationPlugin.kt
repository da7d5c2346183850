package com.drabeza.playkids.pkxd.plugins

import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The Firebase Remote Config is a cloud service that lets developers change the appearance and
 * behavior of an app without requiring users to download an app update.
 *
 * When using Firebase Remote Config, you create in-app default values that control the
 * behavior and appearance of your app.
 */
internal object RemoteConfigurationPlugin : OnCompleteListener<Void>, OnCanceledListener, OnFailureListener {

    /**
     * Set by init. getParameter and setDefaultConfiguration throw
     * UninitializedPropertyAccessException if called before it.
     */
    private lateinit var mRemoteConfiguration: FirebaseRemoteConfig
    private var mAnalytics: FirebaseAnalytics? = null

    /**
     * Initializes the Remote Configuration Plugin
     * @param defaultConfigurationJson As a [String] containing [HashMap]
     * @param cacheExpirationHours As a [Float] for the cache expiration time in hours
     * @param isDebugMode As a [Boolean] for the developer mode
     */
    fun init(defaultConfigurationJson: String, cacheExpirationHours: Float, isDebugMode: Boolean) {
        mRemoteConfiguration = FirebaseRemoteConfig.getInstance()
        // Defaults are set before any fetch, so getParameter returns them until a fetched
        // configuration is activated.
        setDefaultConfiguration(defaultConfigurationJson)
        if (isDebugMode) {
            // In debug mode only: developer mode, plus a minimum fetch interval of 4200 seconds
            // (70 minutes).
            val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .setMinimumFetchIntervalInSeconds(4200L)
                .build()
            mRemoteConfiguration.setConfigSettings(configSettings)
        }
        mRemoteConfiguration.fetch()
            .addOnCompleteListener(this)
            .addOnCanceledListener(this)
            .addOnFailureListener(this)
        // Hours are converted to seconds and truncated. For example, 1.5 hours gives 5400 seconds
        // and 0.25 hours gives 900.
        val cacheExpirationSeconds: Long = (cacheExpirationHours * 60 * 60).toLong()
        mRemoteConfiguration.fetch(cacheExpirationSeconds)
            .addOnCompleteListener(this)
            .addOnCanceledListener(this)
            .addOnFailureListener(this)
    }

    /**
     * Get saved data from firebase related to the parameterId received
     * @param parameterId  As a [String] with the parameter Id to be found on Firebase
     * @return Returns as a [String] the stored data to this parameter key
     */
    fun getParameter(parameterId: String) : String =
        mRemoteConfiguration.getString(parameterId).toString()

    /**
     * This sets the default configuration based on the received json for the remote parameters
     * @param defaultConfigurationJson as a [String] containing [HashMap] in JSONObject format
     */
    fun setDefaultConfiguration(defaultConfigurationJson: String) {
        // Gson reads JSON numbers in an untyped map as Double, so an integer default such as 3 is
        // stored as 3.0.
        val mapToBeSet: Map<String, Any> = Gson().fromJson(
            defaultConfigurationJson,
            object : TypeToken<Map<String, Any>>() {}.type
        )
        mRemoteConfiguration.setDefaults(mapToBeSet)

    }

    /**
     * Completion covers both success and failure, so activate runs after every fetch registered in
     * init, whatever the outcome.
     */
    override fun onComplete(task: Task<Void>) {
        mRemoteConfiguration.activate()
    }

    /**
     * Cancellation and failure are ignored, so the defaults or the last activated values stay in
     * use.
     */
    override fun onCanceled() {
    }

    override fun onFailure(exception: Exception) {
    }
}
