package adsmanager.core.mediation

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.lang.ref.WeakReference

/**
 * Follows the app's activities: [currentActivity] is the last one created or resumed,
 * [foregroundActivity] the one resumed now (null while none is).
 */
class CurrentActivityTracker(application: Application) : Application.ActivityLifecycleCallbacks {
    private var current: WeakReference<Activity>? = null
    private var foreground: WeakReference<Activity>? = null

    val currentActivity: Activity? get() = current?.get()
    val foregroundActivity: Activity? get() = foreground?.get()

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        current = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        foreground = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (foreground?.get() === activity) foreground = null
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
