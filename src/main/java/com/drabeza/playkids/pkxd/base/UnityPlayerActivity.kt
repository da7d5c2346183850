/*
 * Runs a Unity player as the activity's whole content and passes Android lifecycle, memory,
 * configuration, focus and input callbacks on to it. It also exposes an androidx Lifecycle through
 * a LifecycleRegistry that is moved forward alongside each callback. onCreate builds the player,
 * then starts the analytics, billing and sign-in plugins, hands the launch intent to a
 * notification interceptor and asks for the FCM token to log it. Activity results and permission
 * results go to the sign-in and permissions plugins, and new intents with extras go to the FCM
 * forwarding service and the player. mUnityPlayer is nullable, so every forward is a null-safe
 * call that returns false or does nothing when no player exists.
 */
package com.drabeza.playkids.pkxd.base

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.android.support.Main
import com.clevertap.unity.CleverTapUnityAPI
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.MessageForwardingService
import com.drabeza.faster.sdk.extensions.getVersionCode
import com.drabeza.faster.sdk.extensions.packageInfo
import com.drabeza.playkids.pkcore.account.identityprovider.games.faster.FasterGamesIdentityProviderPlugin
import com.drabeza.playkids.pkcore.analytics.faster.FasterAnalyticsPlugin
import com.drabeza.playkids.pkcore.billing.faster.FasterBillingPlugin
import com.drabeza.playkids.pkxd.notification.fcm.FcmBackgroundNotificationInterceptor
import com.drabeza.playkids.pkxd.plugins.permission.PermissionsPlugin
import com.unity3d.player.IUnityPlayerLifecycleEvents
import com.unity3d.player.UnityPlayer
import smalihelper.heIran

class UnityPlayerActivity : Activity(), IUnityPlayerLifecycleEvents, LifecycleOwner {

    companion object {
        /**
         * onActivityResult compares the request code to this value to log the outcome of the
         * update flow; results with any other code reach only the sign-in plugin.
         */
        const val MY_REQUEST_CODE = 1234

        /**
         * Null arguments are sent as empty strings, so the Unity call always gets three non-null
         * values.
         */
        fun sendMessageToUnity(gameObject: String?, method: String?, message: String?) {
            UnityPlayer.UnitySendMessage(gameObject ?: "", method ?: "", message ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        heIran.get(this)
        Main.Start(this);
        // If this instance already holds a player, that player is quit and cleared before a new
        // one is built, so the activity never holds two at once.
        if (mUnityPlayer != null) {
            @Suppress("DEPRECATION")
            (mUnityPlayer?.quit())
            mUnityPlayer = null
        }

        // Window features must be requested before any content is set, so this runs ahead of
        // setContentView and also ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        // The registry is lateinit and created only here, so reading lifecycle before onCreate
        // throws UninitializedPropertyAccessException.
        mLifecycleRegistry = LifecycleRegistry(this)
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)

        // Reads the "unity" extra and writes the same value back; a missing extra is stored back
        // as a null entry under that key.
        val cmdLine = intent.getStringExtra("unity")
        intent.putExtra("unity", cmdLine)

        // This activity is passed both as context and as the IUnityPlayerLifecycleEvents listener,
        // so the player's unload and quit callbacks arrive in the methods below.
        mUnityPlayer = UnityPlayer(this, this)
        setContentView(mUnityPlayer)
        mUnityPlayer?.requestFocus()

        integratedApisSetup()
        FcmBackgroundNotificationInterceptor.intercept(intent)
        logFirebaseId()
        CleverTapUnityAPI.onLauncherActivityCreate(this)
    }

    private fun logFirebaseId() {
        // The token request is asynchronous; the listener runs later with the finished task,
        // whether it succeeded or failed.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { logFirebaseIdResult(it) }
    }

    /**
     * A failed task logs a warning with its exception and returns, and a successful one logs the
     * token at debug level.
     */
    private fun logFirebaseIdResult(task: Task<String>) {
        val TAG = "[FCM]"
        if (!task.isSuccessful) {
            Log.w(TAG, "Fetching FCM registration token failed", task.exception)
            return
        }

        val token = task.result
        Log.d(TAG, "FCM token: $token")
    }

    private fun integratedApisSetup() {
        val context: Context = this
        val activity = this

        // The trailing lambda runs when the plugin calls back, and it copies the plugin's
        // sessionId into Firebase Analytics as the fstr_session_id user property.
        FasterAnalyticsPlugin.start(context, getProperties()) {
            val sessionId = FasterAnalyticsPlugin.sessionId
            val deviceId = FasterAnalyticsPlugin.deviceId

            FirebaseAnalytics.getInstance(activity)
                .setUserProperty("fstr_session_id", sessionId)
        }

        FasterBillingPlugin.start(context)
        FasterGamesIdentityProviderPlugin.start(context)
    }

    /**
     * Each entry falls back to "not-found" when its value is null, so the map always holds exactly
     * the keys version and versionCode.
     */
    private fun getProperties(): Map<String, String> {
        val map = mutableMapOf<String, String>()

        val context: Context = this
        map["version"] = context.packageInfo().versionName ?: "not-found"
        map["versionCode"] = context.getVersionCode() ?: "not-found"

        return map
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result reaches the sign-in plugin first, whatever its request code.
        FasterGamesIdentityProviderPlugin.handleSignInResult(requestCode, data)

        if (requestCode == MY_REQUEST_CODE) {
            val TAG = "[UPDATE_APP]"
            // Any result code other than RESULT_OK, including RESULT_CANCELED, is logged as a
            // failed update.
            if (resultCode != RESULT_OK) {
                Log.i(TAG, "Update flow failed! Result code: $resultCode")
            } else {
                Log.i(TAG, "Update flow succeed!")
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionsPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onUnityPlayerUnloaded() {
        // When Unity unloads, the task is sent to the background instead of the activity being
        // finished.
        moveTaskToBack(true)
    }

    override fun onUnityPlayerQuitted() {

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val extras = intent.extras
        // An intent without extras is not stored as the activity's intent and is not passed to the
        // player, but CleverTap receives every intent.
        if (extras != null) {
            firebaseCloudMessagingWorkaround(intent)
            setIntent(intent)
            mUnityPlayer?.newIntent(intent)
        }
        CleverTapUnityAPI.onLauncherActivityNewIntent(this, intent)
    }

    // Hands a push message that arrived through the activity intent over to the FCM forwarding service.
    internal fun firebaseCloudMessagingWorkaround(intent: Intent) {
        // Returns early without replacing the current intent when there are no extras.
        val extras = intent.extras ?: return

        val from = extras.getString(EXTRA_FROM)
        // The message id is read under google.message_id first, and message_id is tried only when
        // that key is missing.
        val messageId = extras.getString(EXTRA_MESSAGE_ID_KEY) ?: extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER)

        // A copy is queued only when both sender and message id are present; it carries the
        // RECEIVE action, all the original extras and the data URI.
        if (from != null && messageId != null) {
            MessageForwardingService.enqueueWork(
                this, Intent(this@UnityPlayerActivity, MessageForwardingService::class.java)
                    .apply {
                        action = "com.google.android.c2dm.intent.RECEIVE"
                        putExtras(intent)
                        data = intent.data
                    })
        }

        setIntent(intent)
    }

    override fun onDestroy() {
        // The player is destroyed before the registry reaches ON_DESTROY and before super, so
        // observers see the destroy event after Unity has shut down.
        mUnityPlayer?.destroy()
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    override fun onStop() {
        // The stop, start, pause and resume handlers all call super first, then the registry, then
        // the player.
        super.onStop()
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        mUnityPlayer?.onStop()
    }

    override fun onStart() {
        super.onStart()
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        mUnityPlayer?.onStart()
    }

    override fun onPause() {
        super.onPause()
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        mUnityPlayer?.onPause()
    }

    override fun onResume() {
        super.onResume()
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        mUnityPlayer?.onResume()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mUnityPlayer?.lowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only TRIM_MEMORY_RUNNING_CRITICAL is forwarded as low memory; every other trim level is
        // ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer?.lowMemory()
        }
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        mUnityPlayer?.configurationChanged(configuration)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        mUnityPlayer?.windowFocusChanged(hasFocus)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_MULTIPLE key events are injected straight into the player; all others take
        // the normal dispatch path, which ends in onKeyDown and onKeyUp.
        return if (event.action == KeyEvent.ACTION_MULTIPLE)
            mUnityPlayer?.injectEvent(event) ?: false
        else
            super.dispatchKeyEvent(event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // These handlers return false, marking the event as not handled, whenever no player
        // exists.
        return mUnityPlayer?.onKeyUp(keyCode, event) ?: false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return mUnityPlayer?.onKeyDown(keyCode, event) ?: false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return mUnityPlayer?.onTouchEvent(event) ?: false
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        return mUnityPlayer?.onGenericMotionEvent(event) ?: false
    }

    override fun onSearchRequested(): Boolean {
        // Returning false stops the search UI from opening.
        return false
    }

    override val lifecycle: Lifecycle get() {
        return mLifecycleRegistry
    }

    private fun updateUnityCommandLineArguments(cmdLine: String): String {
        return cmdLine
    }

    /**
     * These are the extra keys read in firebaseCloudMessagingWorkaround to find the sender and the
     * message id.
     */
    private val EXTRA_MESSAGE_ID_KEY_SERVER = "message_id"/* backend name */
    private val EXTRA_MESSAGE_ID_KEY = "google.message_id"
    private val EXTRA_FROM = "from"

    private lateinit var mLifecycleRegistry: LifecycleRegistry
    private var mUnityPlayer: UnityPlayer? = null
}
