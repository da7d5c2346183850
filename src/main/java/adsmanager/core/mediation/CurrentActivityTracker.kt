package adsmanager.core.mediation

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.lang.ref.WeakReference

/**
 * Follows the app's activities: [currentActivity] is the last one created or resumed,
 * [foregroundActivity] the one resumed now (null while none is). [onTargetActivityChanged] hears
 * each resumed activity, [onAppBackground] the moment no activity of the app is started any more.
 */
class CurrentActivityTracker(
    application: Application,
    private val onAppBackground: () -> Unit = {},
    private val onTargetActivityChanged: (Activity) -> Unit = {},
) : Application.ActivityLifecycleCallbacks {
    private var started = 0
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
        onTargetActivityChanged(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (foreground?.get() === activity) foreground = null
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        if (started > 0 && --started == 0) onAppBackground()
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
