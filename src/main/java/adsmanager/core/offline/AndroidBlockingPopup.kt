/*
 * Keeps a non-cancelable offline alert on screen and makes it follow whichever activity the user
 * is in. show records the wanted config and opens the dialog on the current host activity.
 * Lifecycle callbacks then reopen it on each newly resumed activity and drop it when its host is
 * destroyed. hide and pause both clear the wanted config, but only hide reports HIDDEN. Every
 * outcome is reported to onPopupEvent as a string event, with an exception class name as detail on
 * failures.
 */
package adsmanager.core.offline

import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.OfflineBypassConfig
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowInsets
import android.view.WindowManager

import java.lang.ref.WeakReference

/**
 * Blocking popup shown while offline, with a button that opens the connectivity settings.
 */
internal class AndroidBlockingPopup(
    application: Application,
    private val hostActivity: () -> Activity?,
    private val onPopupEvent: (event: String, detail: String?) -> Unit = { _, _ -> },
) : BlockingPopup {
    // This is the dialog on screen. It is set only after a successful show and cleared by dismiss.
    private var dialog: AlertDialog? = null
    // This is the config the current dialog was built from, and isOpenWith compares against it.
    private var showing: OfflineBypassConfig? = null
    // The host activity is held weakly so the popup never keeps a destroyed activity alive.
    private var host: WeakReference<Activity>? = null
    // This flag makes SHOWN fire once per show/hide cycle and HIDDEN only after a SHOWN, even when
    // the dialog moves between activities.
    private var shownReported: Boolean = false
    // This is the config that should be visible. It outlives dismissal, so a later resume can
    // bring the popup back.
    private var wanted: OfflineBypassConfig? = null

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // With no wanted config, after hide or pause or before any show, a resume does
                // nothing.
                val desired = wanted ?: return
                // The dialog is kept only if the same text is already open on this exact activity.
                // Otherwise it is rebuilt, for example when another activity resumes or the text
                // changed.
                if (isOpenWith(desired) && host?.get() === activity) return
                dismiss()
                showOn(activity, desired)
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Identity comparison ensures only the activity that owns the dialog triggers
                // dismissal.
                if (host?.get() === activity) dismiss()
            }

            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    override fun show(config: OfflineBypassConfig) {
        wanted = config
        // wanted is set before this early return, so the config is recorded even when nothing
        // needs reopening.
        if (isOpenWith(config)) return

        dismiss()
        // If no host is available now, wanted stays set and the next resumed activity shows the
        // popup.
        val activity = hostActivity() ?: return
        showOn(activity, config)
    }

    override fun hide() {
        wanted = null
        dismiss()
        if (shownReported) onPopupEvent("HIDDEN", null)
        shownReported = false
    }

    override fun pause() {
        wanted = null
        dismiss()
    }

    private fun showOn(activity: Activity, config: OfflineBypassConfig) {
        // A finishing or destroyed activity cannot host a window, so the popup waits for the next
        // resume.
        if (activity.isFinishing || activity.isDestroyed) return

        try {
            val defaultId = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
            val shown = AlertDialog.Builder(activity, defaultId)
                .setTitle(config.popupTitle)
                .setMessage(config.popupMessage)
                .setCancelable(false)
                .setPositiveButton(config.popupButton, null)
                .create()

            shown.setCanceledOnTouchOutside(false)
            // This must run before show because it installs the on-show listener.
            keepImmersive(activity, shown)
            shown.show()
            // getButton only returns the button once the dialog has been shown.
            shown.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { openSettings(activity) }

            dialog = shown
            showing = config
            host = WeakReference(activity)
            WildLogger.log("[Show] offline_bypass blocking popup shown", LogLevel.INFO)
            if (!shownReported) {
                shownReported = true
                onPopupEvent("SHOWN", null)
            }
        } catch (t: Throwable) {
            WildLogger.log("[Show] offline_bypass blocking popup could not be shown", LogLevel.WARNING, t)
            onPopupEvent("SHOW_FAILED", t.javaClass.simpleName)
        }
    }

    /**
     * Keep the immersive state the host runs in while the popup is on screen.
     */
    private fun keepImmersive(activity: Activity, shown: AlertDialog) {
        val popupWindow = shown.window ?: return
        val hostWindow = activity.window ?: return
        val decor = hostWindow.decorView ?: return

        // Capture the host's immersive state.
        val hostFlags = decor.systemUiVisibility
        // Whether the host hides its bars is read from insets, which are only queried from API 30.
        val hostHidesBars = Build.VERSION.SDK_INT >= 30 &&
            decor.rootWindowInsets?.isVisible(WindowInsets.Type.systemBars()) == false

        // Keep the dialog unfocusable until it is shown, then copy the host's system UI state onto it.
        popupWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        shown.setOnShowListener {
            // This copies the host's legacy system UI flags so the dialog's window does not bring
            // the bars back.
            popupWindow.decorView.systemUiVisibility = hostFlags
            if (hostHidesBars) {
                val popupInsets = if (Build.VERSION.SDK_INT >= 30) popupWindow.insetsController else null
                popupInsets?.hide(WindowInsets.Type.systemBars())
            }
            // Clearing the flag only now makes the button reachable once the immersive state is
            // applied.
            popupWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

    // Tries the connectivity panel on API 29 and above, then wireless settings, then the main
    // settings. The first action that starts wins and reports SETTINGS_OPENED.
    private fun openSettings(activity: Activity) {
        // Try direct network-controls panel first
        val panel: String? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "android.settings.panel.action.INTERNET_CONNECTIVITY" else null

        val targets = listOfNotNull(
            panel,
            Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_SETTINGS,
        )

        var lastError: Throwable? = null
        for (action in targets) {
            try {
                activity.startActivity(Intent(action))
                onPopupEvent("SETTINGS_OPENED", null)
                return
            } catch (t: Throwable) {
                lastError = t
            }
        }
        WildLogger.log("[Show] offline_bypass could not open any settings screen", LogLevel.WARNING)
        // Only the last failure's class name is reported after every target has thrown.
        onPopupEvent("SETTINGS_FAILED", lastError?.javaClass?.simpleName)
    }

    private fun isOpenWith(config: OfflineBypassConfig): Boolean {
        val current = dialog ?: return false
        // A dialog that is no longer showing, or shows different text, counts as closed.
        return current.isShowing && showing?.hasSamePopupWords(config) == true
    }

    private fun dismiss(): Boolean {
        // This returns true when there was a dialog to close. The fields are cleared before
        // dismissing, so the state resets even if dismiss throws.
        val current = dialog ?: return false
        dialog = null
        showing = null
        host = null
        try {
            if (current.isShowing) current.dismiss()
        } catch (t: Throwable) {
            WildLogger.log("[Show] offline_bypass blocking popup could not be dismissed", LogLevel.WARNING, t)
            onPopupEvent("HIDE_FAILED", t.javaClass.simpleName)
        }
        return true
    }
}

/**
 * Whether two configs would render exactly the same popup text.
 */
internal fun OfflineBypassConfig.hasSamePopupWords(other: OfflineBypassConfig): Boolean =
    popupTitle == other.popupTitle &&
        popupMessage == other.popupMessage &&
        popupButton == other.popupButton
