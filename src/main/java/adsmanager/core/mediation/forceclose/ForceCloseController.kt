package adsmanager.core.mediation.forceclose

import adsmanager.core.internal.DelayedHandle
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import java.lang.ref.WeakReference

/** What the force-close guard did during one show. */
data class ForceCloseSummary(val shown: Boolean, val clicked: Boolean, val delaySeconds: Int)

/**
 * Lets the user close a full-screen ad that does not close itself: once armed, after the
 * configured delay a close button is laid over the ad's activity; tapping it runs the show's
 * force-close. [cancel] takes the button away.
 */
class ForceCloseController(
    private val runner: DelayedRunner = MainThreadDelayedRunner,
) {
    @Volatile private var allowed = false
    @Volatile private var delaySeconds = 0
    @Volatile private var shown = false
    @Volatile private var clicked = false
    private var pending: DelayedHandle? = null
    private var button: WeakReference<View>? = null

    fun applyConfig(allowed: Boolean, delaySeconds: Int) {
        this.allowed = allowed
        this.delaySeconds = delaySeconds
    }

    fun arm(activityProvider: () -> Activity?, onFire: () -> Unit) {
        cancel()
        shown = false
        clicked = false
        if (!allowed) return
        pending = runner.schedule(delaySeconds * 1000L) {
            val activity = activityProvider() ?: return@schedule
            val close = TextView(activity).apply {
                text = "\u2715"
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.argb(128, 0, 0, 0))
                gravity = Gravity.CENTER
                setOnClickListener {
                    clicked = true
                    cancel()
                    onFire()
                }
            }
            val size = (40 * activity.resources.displayMetrics.density).toInt()
            activity.addContentView(close, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
            button = WeakReference(close)
            shown = true
        }
    }

    fun cancel() {
        pending?.cancel()
        pending = null
        button?.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        button = null
    }

    fun summary(): ForceCloseSummary = ForceCloseSummary(shown, clicked, delaySeconds)
}
