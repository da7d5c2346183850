package adsmanager.core.adqualitykit.monitors

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Tracks which of the app's own activities are currently resumed and notifies
 * listeners when one resumes.
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    // Weak references so tracked activities are not kept alive. Callbacks arrive
    // on the main thread, so no lock.
    private val resumed = mutableListOf<WeakReference<Activity>>()

    private val resumeListeners = mutableListOf<(Activity) -> Unit>()

    /** The most recently resumed activity that has not paused since, or null. */
    fun topResumed(): Activity? {
        resumed.removeAll { it.get() == null }
        return resumed.lastOrNull()?.get()
    }

    /** Listeners are called after an activity is resumed. */
    fun addResumeListener(listener: (Activity) -> Unit) {
        resumeListeners += listener
    }

    fun removeResumeListener(listener: (Activity) -> Unit) {
        resumeListeners -= listener
    }

    override fun onActivityResumed(activity: Activity) {
        // Drop cleared references and any earlier entry for this activity.
        resumed.removeAll { it.get() == null || it.get() === activity }
        resumed += WeakReference(activity)
        resumeListeners.toList().forEach { it(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        resumed.removeAll { it.get() == null || it.get() === activity }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
