package com.drabeza.faster.sdk.account.identityprovider.google.games

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.drabeza.faster.sdk.account.FasterAccount
import com.drabeza.faster.sdk.account.service.AccountService
import com.drabeza.faster.sdk.account.storage.SharedPreferencesService
import com.drabeza.faster.sdk.extensions.metadata
import com.drabeza.faster.sdk.util.Log
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlinx.coroutines.withContext

/**
 * Google Play Games sign-in (v1, Google Sign-In) for the Faster account. The suspend calls run
 * one at a time on the account dispatcher, and their failures are thrown to the caller.
 */
class GoogleGamesIdentityProvider private constructor(private val googleGamesService: GoogleGamesService) {

    /**
     * Starts the Google sign-in screen; its result comes back through handleSignInResult.
     */
    fun signIn(activity: Activity) = googleGamesService.signIn(activity)

    suspend fun handleSignInResult(requestCode: Int, data: Intent?) = withContext(AccountService.fasterCoroutineContext) {
        googleGamesService.handleSignInResult(requestCode, data)
    }

    suspend fun silentSignIn() = withContext(AccountService.fasterCoroutineContext) {
        googleGamesService.silentSignIn()
    }

    suspend fun signOut() = withContext(AccountService.fasterCoroutineContext) {
        googleGamesService.signOut()
    }

    suspend fun linkCredentials() = withContext(AccountService.fasterCoroutineContext) {
        googleGamesService.link()
    }

    suspend fun setAuthSession(authSessionToken: String) = withContext(AccountService.fasterCoroutineContext) {
        googleGamesService.setAuthSession(authSessionToken)
    }

    suspend fun getAuthSession() = withContext(AccountService.fasterCoroutineContext) {
        googleGamesService.getAuthSession()
    }

    fun hasGooglePlayGames() = googleGamesService.hasGooglePlayGames()

    companion object {
        private const val WEB_CLIENT_ID = "com.drabeza.faster.sdk.web_client_id"

        private var instance: GoogleGamesIdentityProvider? = null

        /**
         * The Google client asks for a server auth code for the web client id in the manifest
         * meta-data. Later calls return the same provider.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): GoogleGamesIdentityProvider {
            if (instance == null) {
                Log.info("Faster SDK [Google Games Identity Provider] started...")
                val fasterAccount = FasterAccount.getInstance(context)
                val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestServerAuthCode(context.metadata(WEB_CLIENT_ID).orEmpty())
                    .build()
                instance = GoogleGamesIdentityProvider(
                    GoogleGamesService(
                        context,
                        GoogleSignIn.getClient(context, options),
                        Auth.GoogleSignInApi,
                        fasterAccount.authSession,
                        fasterAccount.userSession,
                        fasterAccount.credential,
                        SharedPreferencesService(context)
                    )
                )
            }
            return instance!!
        }
    }
}
