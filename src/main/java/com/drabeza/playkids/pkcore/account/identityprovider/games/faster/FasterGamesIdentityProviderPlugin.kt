/*
 * Bridges Unity calls to a Google Games identity provider and answers through UnitySendMessage.
 * start must store the context, then startGamesIdentityProviderSdk creates the provider that the
 * Games calls use. Most calls launch a coroutine and reply to the object and method names passed
 * with that same call. signIn instead saves those names in UnityCallbackValues, and
 * handleSignInResult later answers them through sendMessageToUnity, which clears them.
 * setAuthSession sends no reply; it only logs failures and can persist the token and device id to
 * shared preferences.
 */
package com.drabeza.playkids.pkcore.account.identityprovider.games.faster

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.UiThread
import com.drabeza.faster.sdk.account.identityprovider.google.games.GoogleGamesIdentityProvider
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object FasterGamesIdentityProviderPlugin {

    private const val TAG = "FasterGamesPlugin"

    /**
     * These values hold the Unity callback target of the pending signIn until
     * handleSignInResult answers it; sendMessageToUnity then resets them. The other calls reply
     * through unityReply to the target that they name.
     */
    internal object UnityCallbackValues {

        /**
         * Null means no sign-in is pending, and sendMessageToUnity then sends nothing.
         */
        var objectName: String? = null
        var successMethodName: String = ""
        var errorMethodName: String = ""
    }

    /**
     * Set by start; signIn casts it to Activity, so sign-in throws a ClassCastException unless
     * start was given an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    internal lateinit var context: Context

    // region Google Games implementation

    internal lateinit var gamesIdentityProvider: GoogleGamesIdentityProvider

    /**
     * Must run before startGamesIdentityProviderSdk, which reads context to build the provider.
     */
    @Suppress("unused")
    fun start(context: Context) {
        this.context = context
    }

    /**
     * Answers the pending signIn by sending the provider's result string, or the exception
     * message, to the target that signIn saved.
     */
    @Suppress("unused")
    fun handleSignInResult(requestCode: Int, data: Intent?) {
        // GlobalScope ties the work to no lifecycle, and it runs on the default dispatcher rather
        // than the caller's thread.
        GlobalScope.launch {
            try {
                val result = gamesIdentityProvider.handleSignInResult(requestCode, data)
                sendMessageToUnity(result.toString(), true)
            } catch (e: Exception) {
                // A null exception message becomes an empty string, so Unity still gets a call to
                // its error method.
                sendMessageToUnity(e.message.orEmpty(), false)
            }
        }
    }

    /**
     * Creates the provider at most once, and every successful call answers the success method with
     * "SuccessInitialize".
     */
    @UiThread
    @Suppress("unused")
    fun startGamesIdentityProviderSdk(
        callbackObjectName: String, callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ) {
        // A repeat call keeps the existing provider and replies "SuccessInitialize" again.
        if (::gamesIdentityProvider.isInitialized) {
            val reply = unityReply(
                callbackObjectName,
                callbackSuccessMethodName,
                callbackErrorMethodName
            )
            reply("SuccessInitialize", true)
            return
        }

        Log.i(TAG, "Starting games sdk")
        val reply = unityReply(
            callbackObjectName,
            callbackSuccessMethodName,
            callbackErrorMethodName
        )
        // Reading the lateinit context here throws UninitializedPropertyAccessException if start
        // has not run yet.
        gamesIdentityProvider = GoogleGamesIdentityProvider.getInstance(context)
        reply("SuccessInitialize", true)
    }

    /**
     * No reply is sent here; the answer arrives only when handleSignInResult is called with the
     * activity result.
     */
    @UiThread
    @Suppress("unused")
    fun signIn(
        callbackObjectName: String, callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ) {
        // A second signIn before handleSignInResult overwrites the saved target, so only the
        // latest caller is answered.
        updateUnityCallbackValues(
            callbackObjectName,
            callbackSuccessMethodName,
            callbackErrorMethodName
        )
        Log.d(TAG, "Signing in with an activity")
        gamesIdentityProvider.signIn(context as Activity)
    }

    @UiThread
    @Suppress("unused")
    fun silentSignIn(
        callbackObjectName: String, callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ) {
        // Both outcomes go to the names passed with this call, not to UnityCallbackValues, so this
        // does not disturb a pending signIn.
        GlobalScope.launch {
            val reply = unityReply(
                callbackObjectName,
                callbackSuccessMethodName,
                callbackErrorMethodName
            )
            try {
                val result = gamesIdentityProvider.silentSignIn()
                reply(result.toString(), true)
            } catch (e: Exception) {
                reply(e.message.orEmpty(), false)
            }
        }
    }

    @UiThread
    @Suppress("unused")
    fun signOut(
        callbackObjectName: String, callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ) {
        GlobalScope.launch {
            val reply = unityReply(
                callbackObjectName,
                callbackSuccessMethodName,
                callbackErrorMethodName
            )
            try {
                gamesIdentityProvider.signOut()
                // Success carries the literal string "true" because signOut returns nothing to
                // forward.
                reply("true", true)
            } catch (e: Exception) {
                reply(e.message.orEmpty(), false)
            }
        }
    }

    /**
     * Preferences are written only after the provider accepts the token; a failure is logged and
     * returns before any write.
     */
    @UiThread
    @Suppress("unused")
    fun setAuthSession(authToken: String, deviceId: String, shouldBackup: Boolean) {
        GlobalScope.launch {
            try {
                gamesIdentityProvider.setAuthSession(authToken)
            } catch (e: Exception) {
                Log.e(TAG, "Setting auth session failed", e)
                return@launch
            }

            // With backup on, three separate edits write the token, the device id and the flag to
            // "auth_file". With backup off, only the flag is set to false, and any earlier token
            // and device id stay stored.
            if (shouldBackup) {
                context.getSharedPreferences("auth_file", Context.MODE_PRIVATE).edit()
                    .putString("auth_session_token", authToken).apply()
                context.getSharedPreferences("auth_file", Context.MODE_PRIVATE).edit()
                    .putString("device_info_key", deviceId).apply()
                context.getSharedPreferences("auth_file", Context.MODE_PRIVATE).edit()
                    .putBoolean("should_backup", true).apply()
            } else {
                context.getSharedPreferences("auth_file", Context.MODE_PRIVATE).edit()
                    .putBoolean("should_backup", false).apply()
            }
        }
    }

    @UiThread
    @Suppress("unused")
    fun getAuthSession(
        callbackObjectName: String, callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ) {
        GlobalScope.launch {
            val reply = unityReply(
                callbackObjectName,
                callbackSuccessMethodName,
                callbackErrorMethodName
            )
            try {
                val authSession = gamesIdentityProvider.getAuthSession()
                reply(authSession.toString(), true)
            } catch (e: Exception) {
                reply(e.message.orEmpty(), false)
            }
        }
    }

    @UiThread
    @Suppress("unused")
    fun linkCredentials(
        callbackObjectName: String, callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ) {
        GlobalScope.launch {
            val reply = unityReply(
                callbackObjectName,
                callbackSuccessMethodName,
                callbackErrorMethodName
            )
            try {
                val result = gamesIdentityProvider.linkCredentials()
                reply(result.toString(), true)
            } catch (e: Exception) {
                reply(e.message.orEmpty(), false)
            }
        }
    }

    @UiThread
    @Suppress("unused")
    fun hasGooglePlayGames(
        callbackObjectName: String, callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ) {
        val reply = unityReply(
            callbackObjectName,
            callbackSuccessMethodName,
            callbackErrorMethodName
        )
        // The boolean is both the message and the route: true sends "true" to the success method,
        // and false sends "false" to the error method.
        val hasGooglePlayGames = gamesIdentityProvider.hasGooglePlayGames()
        reply(hasGooglePlayGames.toString(), hasGooglePlayGames)
    }

    // endregion

    // region Unity Utils

    private fun unityReply(
        callbackObjectName: String, callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ): (String, Boolean) -> Unit = { message, success ->
        UnityPlayer.UnitySendMessage(
            callbackObjectName,
            if (success) callbackSuccessMethodName else callbackErrorMethodName,
            message
        )
    }

    /**
     * Sends to the saved target when one is set, then clears it in every case, so a later result
     * without a new signIn is dropped.
     */
    internal fun sendMessageToUnity(message: String, success: Boolean) {
        UnityCallbackValues.objectName?.let { objectName ->
            if (success) {
                UnityPlayer.UnitySendMessage(
                    objectName,
                    UnityCallbackValues.successMethodName,
                    message
                )
            } else {
                UnityPlayer.UnitySendMessage(
                    objectName,
                    UnityCallbackValues.errorMethodName,
                    message
                )
            }
        }
        updateUnityCallbackValues(null, "", "")
    }

    internal fun updateUnityCallbackValues(
        callbackObjectName: String?, callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ) {
        UnityCallbackValues.objectName = callbackObjectName
        UnityCallbackValues.successMethodName = callbackSuccessMethodName
        UnityCallbackValues.errorMethodName = callbackErrorMethodName
    }

    // endregion
}
