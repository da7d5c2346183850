/*
 * Connects Google Play Games sign-in to the SDK's own auth and user sessions. signIn first checks
 * Play Games authentication and reads the current player id. Only when that id differs from the
 * one saved in shared preferences does it request a server auth code and exchange it for an auth
 * session; a user session is created in every successful path. link uses a fresh server auth code
 * to attach Google Games credentials to the current user. The stored player id and the auth
 * session token are the shared state, and signOut clears both.
 */
package com.drabeza.faster.sdk.account.identityprovider.google.games.v2

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.games.PlayGames
import com.drabeza.faster.sdk.account.FasterAuthSession
import com.drabeza.faster.sdk.account.FasterCredential
import com.drabeza.faster.sdk.account.FasterUserSession
import com.drabeza.faster.sdk.account.exception.AccountSDKUserAlreadyLoggedInException
import com.drabeza.faster.sdk.account.identity.CredentialType
import com.drabeza.faster.sdk.account.identity.IdentityProvider
import com.drabeza.faster.sdk.account.identityprovider.google.games.common.exception.GoogleGamesIdentityProviderSDKPlayerIdUnavailableException
import com.drabeza.faster.sdk.account.identityprovider.google.games.common.exception.GoogleGamesIdentityProviderSDKServerAuthCodeNotFoundException
import com.drabeza.faster.sdk.account.identityprovider.google.games.common.exception.GoogleGamesIdentityProviderSDKSignInResultException
import com.drabeza.faster.sdk.account.storage.SharedPreferencesService
import com.drabeza.faster.sdk.util.Log
import com.drabeza.faster.sdk.util.getOrElse
import com.drabeza.faster.sdk.util.getOrThrow
import kotlinx.coroutines.tasks.await

internal class GoogleGamesService(
    private val context: Context,
    private val webClientId: String?,
    private val authSession: FasterAuthSession,
    private val userSession: FasterUserSession,
    private val credential: FasterCredential,
    private val sharedPreferencesService: SharedPreferencesService,
) {
    companion object {
        private const val GOOGLE_GAMES_PLAYER_KEY = "google_games_player_code"
        private const val GOOGLE_PLAY_GAMES_PACKAGE = "com.google.android.play.games"
        private const val SIGN_IN_UNAVAILABLE = "Tried to sign in, but sign in was unavailable"
        private const val PLAYER_ID_UNAVAILABLE =
            "Tried to get playerId but it was unavailable, you probably forgot to check isSignInAvailable first"
        private const val SERVER_AUTH_CODE_NOT_FOUND_MESSAGE = "Server Auth Code Not Found"
        private const val MISSING_WEB_CLIENT_ID =
            "webClientId is not configured, unable to request server auth code"

        private const val USER_ALREADY_LOGGED_IN_MESSAGE =
            "User already logged in, you should use log out or link credentials flow"
    }

    /**
     * This only logs, so construction still succeeds without a webClientId.
     */
    init {
        if (webClientId == null) {
            Log.error("MISSING WEB CLIENT ID! Google Games authentication will be unavailable")
        }
    }

    suspend fun setAuthSession(authSessionToken: String) {
        this.authSession.setToken(authSessionToken)
    }

    suspend fun getAuthSession(): String? = this.authSession.getToken().getOrElse { null }

    /**
     * Returns false without calling Play Games when webClientId is missing, so callers can check
     * this before getPlayerId or signIn.
     */
    suspend fun isSignInAvailable(activity: Activity): Boolean =
        if (webClientId != null) {
            isAuthenticated(activity)
        } else {
            false
        }

    /**
     * Any failure, including a player who isn't authenticated, is rethrown as the player-id
     * exception with the original cause attached.
     */
    suspend fun getPlayerId(activity: Activity): String =
        try {
            PlayGames
                .getPlayersClient(activity)
                .currentPlayerId
                .await()
        } catch (e: Exception) {
            throw GoogleGamesIdentityProviderSDKPlayerIdUnavailableException(PLAYER_ID_UNAVAILABLE, e)
        }

    /**
     * Unlike isSignInAvailable, this doesn't check webClientId first. A missing one only surfaces
     * as a server-auth-code exception when a new player needs an auth session.
     */
    suspend fun signIn(activity: Activity) {
        if (isAuthenticated(activity)) {
            fasterSignIn(activity)
        } else {
            throw GoogleGamesIdentityProviderSDKSignInResultException(SIGN_IN_UNAVAILABLE)
        }
    }

    /**
     * Clearing the stored player id makes the next signIn request a new server auth code and auth
     * session.
     */
    suspend fun signOut() {
        sharedPreferencesService.remove(GOOGLE_GAMES_PLAYER_KEY)
        authSession.removeToken()
    }

    suspend fun link(activity: Activity) {
        linkCredentials(requestServerSideAccess(activity))
    }

    /**
     * Detects the Play Games app by looking up its package; a missing package yields false.
     */
    fun hasGooglePlayGames(): Boolean = try {
        context.packageManager.getPackageInfo(GOOGLE_PLAY_GAMES_PACKAGE, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * The user session is created first, and if getOrThrow fails there, the link call is never
     * made.
     */
    private suspend fun linkCredentials(serverAuthCode: String) {
        userSession.create().getOrThrow()
        credential.link(IdentityProvider.GOOGLE, CredentialType.GOOGLE_GAMES, serverAuthCode).getOrThrow()
    }

    private suspend fun fasterSignIn(activity: Activity) {
        val playerId = getPlayerId(activity)

        // A new auth session is only created when the player differs from the one stored last time
        if (playerId != sharedPreferencesService.get(GOOGLE_GAMES_PLAYER_KEY)) {
            val serverAuthCode = requestServerSideAccess(activity)
            // The server auth code is already obtained at this point, so an existing auth session
            // token aborts the flow after that request.
            if (getAuthSession() != null) {
                throw AccountSDKUserAlreadyLoggedInException(USER_ALREADY_LOGGED_IN_MESSAGE)
            }
            authSession.create(
                IdentityProvider.GOOGLE,
                CredentialType.GOOGLE_GAMES,
                serverAuthCode,
            ).getOrThrow()

            // The id is saved only after the auth session is created, so a failed create leaves
            // the old id and the next signIn retries.
            sharedPreferencesService.put(GOOGLE_GAMES_PLAYER_KEY, playerId)
        }

        // Returning players skip the branch above and rely on the auth session token kept from
        // their earlier sign-in.
        userSession.create().getOrThrow()
    }

    /**
     * The catch also wraps the missing-webClientId exception thrown inside the try, so callers get
     * the generic not-found message with that exception as the cause.
     */
    private suspend fun requestServerSideAccess(activity: Activity) = try {
        val webClientId = webClientId ?: throw GoogleGamesIdentityProviderSDKServerAuthCodeNotFoundException(
            MISSING_WEB_CLIENT_ID,
        )
        // The false argument asks Play Games not to force a token refresh.
        PlayGames
            .getGamesSignInClient(activity)
            .requestServerSideAccess(
                webClientId,
                false,
            ).await()
    } catch (e: Exception) {
        throw GoogleGamesIdentityProviderSDKServerAuthCodeNotFoundException(SERVER_AUTH_CODE_NOT_FOUND_MESSAGE, e)
    }

    /**
     * Any failure is logged and treated as not authenticated, so signIn then throws the
     * sign-in-unavailable exception.
     */
    private suspend fun isAuthenticated(activity: Activity): Boolean = try {
        PlayGames.getGamesSignInClient(activity)
            .isAuthenticated.await()
            .isAuthenticated
    } catch (e: Exception) {
        Log.error("Error checking if player is authenticated", e)
        false
    }
}
