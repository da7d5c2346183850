/*
 * Connects Google Play Games sign-in to the SDK's own auth session and user session. An
 * interactive sign-in starts with signIn, which launches the Google sign-in activity, and the host
 * must forward that activity result to handleSignInResult. silentSignIn skips the UI, and both
 * paths end in fasterSignIn. fasterSignIn compares the player id kept in shared preferences to
 * decide whether a new auth session must first be created from the server auth code. link attaches
 * the Games credential to the current user, while signOut clears the Google sign-in, the stored
 * player id and the auth session token.
 */
package com.drabeza.faster.sdk.account.identityprovider.google.games

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.games.Games
import com.drabeza.faster.sdk.account.FasterAuthSession
import com.drabeza.faster.sdk.account.FasterCredential
import com.drabeza.faster.sdk.account.FasterUserSession
import com.drabeza.faster.sdk.account.exception.AccountSDKUserAlreadyLoggedInException
import com.drabeza.faster.sdk.account.identity.CredentialType
import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.drabeza.faster.sdk.account.identityprovider.google.games.common.exception.GoogleGamesIdentityProviderSDKServerAuthCodeNotFoundException
import com.drabeza.faster.sdk.account.identityprovider.google.games.common.exception.GoogleGamesIdentityProviderSDKSignInResultException
import com.drabeza.faster.sdk.account.storage.SharedPreferencesService
import com.drabeza.faster.sdk.util.getOrElse
import com.drabeza.faster.sdk.util.getOrThrow
import kotlinx.coroutines.tasks.await

internal class GoogleGamesService(
    private val context: Context,
    private val googleSignInClient: GoogleSignInClient,
    private val googleSignInApi: GoogleSignInApi,
    private val authSession: FasterAuthSession,
    private val userSession: FasterUserSession,
    private val credential: FasterCredential,
    private val sharedPreferencesService: SharedPreferencesService
) {

    companion object {
        private const val GOOGLE_GAMES_PLAYER_KEY = "google_games_player_code"
        private const val USER_ALREADY_LOGGED_IN_MESSAGE = "User already logged in, you should use log out or link credentials flow"
        private const val SERVER_AUTH_CODE_NOT_FOUND_MESSAGE = "Server Auth Code Not Found"

        /**
         * handleSignInResult ignores any other request code, so the host can forward every
         * activity result to it.
         */
        private const val RC_SIGN_IN = 9001
        private const val GOOGLE_PLAY_GAMES_PACKAGE = "com.google.android.play.games"
    }

    suspend fun setAuthSession(authSessionToken: String) {
        authSession.setToken(authSessionToken).getOrThrow()
    }

    suspend fun getAuthSession(): String? {
        return authSession.getToken().getOrElse { null }
    }

    fun signIn(activity: Activity) {
        val signInIntent = googleSignInClient.signInIntent
        activity.startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * A failed result throws with the status message, or with a fixed fallback text when that
     * message is null.
     */
    suspend fun handleSignInResult(requestCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            val result = googleSignInApi.getSignInResultFromIntent(data)
            if (result.isSuccess) {
                val signInAccount = result.signInAccount!!
                fasterSignIn(signInAccount)
            } else {
                val exceptionMessage = result.status.statusMessage ?: "Unknown Sign In Error"
                throw GoogleGamesIdentityProviderSDKSignInResultException(exceptionMessage)
            }
        }
    }

    /**
     * Removing the stored player id makes the next sign-in count as a new player, so a fresh auth
     * session is created for it.
     */
    suspend fun signOut() {
        googleSignInClient.signOut().await()
        sharedPreferencesService.remove(GOOGLE_GAMES_PLAYER_KEY)
        authSession.removeToken().getOrThrow()
    }

    suspend fun silentSignIn() {
        // If googleSilentSignIn returns null, the !! throws a NullPointerException before any
        // session work starts.
        val account = googleSilentSignIn()!!
        fasterSignIn(account)
    }

    suspend fun link() {
        val account = googleSilentSignIn()

        // A null account and an account without a server auth code both end in the same exception.
        val serverAuthCode = account?.serverAuthCode
            ?: throw GoogleGamesIdentityProviderSDKServerAuthCodeNotFoundException(SERVER_AUTH_CODE_NOT_FOUND_MESSAGE)
        linkCredentials(serverAuthCode)
    }

    fun hasGooglePlayGames(): Boolean {
        return try {
            // An uninstalled package makes getPackageInfo throw NameNotFoundException, which is
            // mapped to false.
            context.packageManager.getPackageInfo(GOOGLE_PLAY_GAMES_PACKAGE, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The user session is created first, and its result goes through getOrThrow before the
     * credential link is attempted.
     */
    private suspend fun linkCredentials(serverAuthCode: String) {
        userSession.create().getOrThrow()
        credential.link(
            IdentityProvider.GOOGLE,
            CredentialType.GOOGLE_GAMES,
            serverAuthCode
        ).getOrThrow()
    }

    private suspend fun googleSilentSignIn(): GoogleSignInAccount? {
        val options = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context)
        // The last signed-in account is reused only when it already holds every scope of
        // DEFAULT_GAMES_SIGN_IN. Otherwise the client tries a silent sign-in, which shows no UI.
        return if (GoogleSignIn.hasPermissions(lastSignedInAccount, *options.scopeArray)) {
            lastSignedInAccount
        } else {
            googleSignInClient.silentSignIn().await()
        }
    }

    private suspend fun fasterSignIn(signInAccount: GoogleSignInAccount) {
        val playerId = getPlayerId(signInAccount)

        // A new player needs an auth session before the user session can be created
        if (playerId != sharedPreferencesService.get(GOOGLE_GAMES_PLAYER_KEY)) {
            val serverAuthCode = signInAccount.serverAuthCode
                ?: throw GoogleGamesIdentityProviderSDKServerAuthCodeNotFoundException(SERVER_AUTH_CODE_NOT_FOUND_MESSAGE)

            // Example: if the stored id is "A", signing in as "A" goes straight to the user
            // session. Signing in as "B" with no token creates an auth session and stores "B".
            // Signing in as "B" while a token exists throws the already-logged-in exception.
            if (getAuthSession() == null) {
                authSession.create(IdentityProvider.GOOGLE,
                    CredentialType.GOOGLE_GAMES, serverAuthCode).getOrThrow()
                // The player id is saved only after the auth session is created, so a failed
                // create leaves the next attempt still treated as a new player.
                sharedPreferencesService.put(GOOGLE_GAMES_PLAYER_KEY, playerId)
            } else {
                throw AccountSDKUserAlreadyLoggedInException(USER_ALREADY_LOGGED_IN_MESSAGE)
            }
        }

        userSession.create().getOrThrow()
        showGamesPopup(signInAccount)
    }

    private suspend fun getPlayerId(signInAccount: GoogleSignInAccount): String {
        val playersClient = Games.getPlayersClient(context, signInAccount)
        // Any failure of the player-id task is thrown from await.
        return playersClient.currentPlayerId.await()
    }

    private fun showGamesPopup(signInAccount: GoogleSignInAccount) {
        val gamesClient = Games.getGamesClient(context, signInAccount)
        // The cast requires the context passed to the constructor to be an Activity; any other
        // context throws ClassCastException.
        val popupView = (context as Activity).findViewById<View>(android.R.id.content)
        gamesClient.setViewForPopups(popupView)
    }
}
