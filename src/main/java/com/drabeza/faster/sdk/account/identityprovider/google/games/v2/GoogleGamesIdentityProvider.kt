/*
 * Exposes Google Play Games sign-in, player id, linking and auth-session calls through one shared
 * instance that getInstance builds lazily. Each suspend method switches to the single-threaded
 * dispatcher owned by GoogleGamesIdentityProviderService and calls the matching GoogleGamesService
 * method. Any Throwable it throws comes back as a FasterResult exception instead of being
 * rethrown. isSignInAvailable and hasGooglePlayGames skip that wrapping.
 */
package com.drabeza.faster.sdk.account.identityprovider.google.games.v2

import android.app.Activity
import android.content.Context

import com.drabeza.faster.sdk.util.FasterResult

import kotlinx.coroutines.withContext

class GoogleGamesIdentityProvider private constructor(service: GoogleGamesIdentityProviderService) {

    /**
     * Taken from the service once at construction, so every call below goes to this same object.
     */
    private val googleGamesService = service.googleGamesService

    /**
     * Exceptions from this call are not caught, so they reach the caller instead of coming back as
     * a FasterResult.
     */
    suspend fun isSignInAvailable(activity: Activity) = withContext(GoogleGamesIdentityProviderService.fasterCoroutineContext) {
        googleGamesService.isSignInAvailable(activity)
    }

    suspend fun getPlayerId(activity: Activity) : FasterResult<Throwable, String> = withContext(GoogleGamesIdentityProviderService.fasterCoroutineContext) {
        try {
            FasterResult.value(googleGamesService.getPlayerId(activity))
        } catch (e: Throwable) {
            FasterResult.exception(e)
        }
    }

    suspend fun signIn(activity: Activity) : FasterResult<Throwable, Unit> = withContext(GoogleGamesIdentityProviderService.fasterCoroutineContext) {
        try {
            FasterResult.value(googleGamesService.signIn(activity))
        } catch (e: Throwable) {
            FasterResult.exception(e)
        }
    }

    suspend fun signOut() : FasterResult<Throwable, Unit> = withContext(GoogleGamesIdentityProviderService.fasterCoroutineContext) {
        try {
            FasterResult.value(googleGamesService.signOut())
        } catch (e: Throwable) {
            FasterResult.exception(e)
        }
    }

    suspend fun link(activity: Activity) : FasterResult<Throwable, Unit> = withContext(GoogleGamesIdentityProviderService.fasterCoroutineContext) {
        try {
            FasterResult.value(googleGamesService.link(activity))
        } catch (e: Throwable) {
            FasterResult.exception(e)
        }
    }


    suspend fun setAuthSession(authSessionToken: String) : FasterResult<Throwable, Unit> = withContext(GoogleGamesIdentityProviderService.fasterCoroutineContext) {
        try {
            FasterResult.value(googleGamesService.setAuthSession(authSessionToken))
        } catch (e: Throwable) {
            FasterResult.exception(e)
        }
    }

    /**
     * A null session is still returned as a success value.
     */
    suspend fun getAuthSession() : FasterResult<Throwable, String?> = withContext(GoogleGamesIdentityProviderService.fasterCoroutineContext) {
        try {
            FasterResult.value(googleGamesService.getAuthSession())
        } catch (e: Throwable) {
            FasterResult.exception(e)
        }
    }

    /**
     * Runs on the caller's thread, with no dispatcher switch and no exception wrapping.
     */
    fun hasGooglePlayGames() = googleGamesService.hasGooglePlayGames()

    companion object {

        private var instance: GoogleGamesIdentityProvider? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context) : GoogleGamesIdentityProvider {
            // Only the first call's context is used; later calls ignore their argument and get the
            // same instance.
            if (instance == null) {
                val service = GoogleGamesIdentityProviderService(context)
                instance = GoogleGamesIdentityProvider(service)
            }
            // Cannot be null here, because the branch above assigned it under the same lock.
            return instance!!
        }
    }

}
