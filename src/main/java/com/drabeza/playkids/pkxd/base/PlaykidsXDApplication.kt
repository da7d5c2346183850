/*
 * Starts crash reporting and the AppsFlyer, Firebase and app-update plugins when the process
 * launches, and listens to activity lifecycles to track the UnityPlayerActivity. When one is
 * created it becomes unityActivity and is handed to UnityPlugin; when that same activity is
 * destroyed, both references are cleared so the plugins stop holding a destroyed activity.
 */
package com.drabeza.playkids.pkxd.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.crashlytics.android.Crashlytics
import com.drabeza.playkids.pkxd.plugins.AppUpdatePlugin
import com.drabeza.playkids.pkxd.plugins.AppsFlyerEventsPlugin
import com.drabeza.playkids.pkxd.plugins.FirebaseAnalyticsPlugin
import com.drabeza.playkids.pkxd.plugins.UnityPlugin
import io.fabric.sdk.android.Fabric

class PlaykidsXDApplication : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        /** The activity hosting the Unity player, while it exists. */
        var unityActivity: Activity? = null
    }

    override fun onCreate() {
        super.onCreate()
        // Callbacks registered in Application.onCreate see every activity the process creates
        // afterward.
        registerActivityLifecycleCallbacks(this)

        Fabric.with(this, Crashlytics())
        AppsFlyerEventsPlugin.start(this)
        FirebaseAnalyticsPlugin.start(this)
        AppUpdatePlugin.start(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is UnityPlayerActivity) {
            unityActivity = activity
            UnityPlugin.setCurrentActivity(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Destroying any other activity, including an older Unity activity already replaced by a
        // newer one, leaves the reference unchanged.
        if (activity == unityActivity) {
            unityActivity = null
            UnityPlugin.setCurrentActivity(null)
        }
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
