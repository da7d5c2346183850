/*
 * Checks through Play Core whether a flexible in-app update is available and, on request,
 * downloads and installs it. start stores the context and runs checkUpdate, whose asynchronous
 * success callback caches the AppUpdateInfo and sets the flag that hasUpdateAvailable returns.
 * startBackgroundUpdate depends on that cached info, so it should be called only once the flag is
 * true. It keeps one install-state listener that completes the update when the download finishes,
 * then launches the update flow on the Unity activity.
 */
package com.drabeza.playkids.pkxd.plugins

import android.content.Context

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.drabeza.playkids.pkxd.base.PlaykidsXDApplication

object AppUpdatePlugin : UnityPlugin() {

    private lateinit var appUpdateManager: AppUpdateManager
    private lateinit var appUpdateInfo: AppUpdateInfo
    private lateinit var applicationContext: Context
    private var hasUpdateAvailable = false
    private var installStateListener: InstallStateUpdatedListener? = null

    fun start(context: Context) {
        applicationContext = context
        checkUpdate()
    }

    private fun checkUpdate() {
        // The manager is created here, so startBackgroundUpdate needs start to have run first.
        appUpdateManager = AppUpdateManagerFactory.create(applicationContext)

        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // This field is assigned only when the update is available and flexible updates
                // are allowed, so it stays unset in every other case.
                this.appUpdateInfo = appUpdateInfo
                hasUpdateAvailable = true
            }
        }
    }

    fun hasUpdateAvailable() = hasUpdateAvailable

    fun startBackgroundUpdate() {
        try {
            // Removes the listener from an earlier call, so repeated calls never stack listeners
            // that would each call completeUpdate.
            installStateListener?.let { appUpdateManager.unregisterListener(it) }
            installStateListener = InstallStateUpdatedListener { state ->
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    // For a flexible update, completeUpdate installs the downloaded package and
                    // restarts the app.
                    appUpdateManager.completeUpdate()

                    return@InstallStateUpdatedListener
                }
            }.also { appUpdateManager.registerListener(it) }

            // With no Unity activity, the listener stays registered but no update flow starts.
            PlaykidsXDApplication.unityActivity?.let {
                appUpdateManager.startUpdateFlow(appUpdateInfo, it, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))
            }

        } catch (e: Exception) {}
    }
}
