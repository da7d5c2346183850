/*
 * Builds the GoogleGamesService that the provider wraps, then initializes the Play Games SDK. The
 * service receives the shared FasterAccount's auth session, user session and credential, a web
 * client id read from the context's metadata, and a SharedPreferencesService. The companion also
 * owns the dispatcher that every wrapped provider call runs on.
 */
package com.drabeza.faster.sdk.account.identityprovider.google.games.v2

import android.content.Context

import com.google.android.gms.games.PlayGamesSdk
import com.drabeza.faster.sdk.account.FasterAccount
import com.drabeza.faster.sdk.account.storage.SharedPreferencesService
import com.drabeza.faster.sdk.extensions.metadata
import com.drabeza.faster.sdk.util.Log

import java.util.concurrent.Executors

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

class GoogleGamesIdentityProviderService (context: Context) {

    internal val googleGamesService: GoogleGamesService

    init {
        Log.info("Faster SDK [Google Games Identity Provider] started...")

        val fasterAccount = FasterAccount.getInstance(context)

        val webClientId = context.metadata("com.drabeza.faster.sdk.web_client_id")
        googleGamesService = GoogleGamesService(context, webClientId, fasterAccount.authSession, fasterAccount.userSession, fasterAccount.credential, SharedPreferencesService(context))
        PlayGamesSdk.initialize(context)
    }

    companion object {
        private const val WEB_CLIENT_ID = "web_client_id"

        // Single-threaded dispatcher that runs every provider call
        internal val fasterCoroutineContext: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    }

}
