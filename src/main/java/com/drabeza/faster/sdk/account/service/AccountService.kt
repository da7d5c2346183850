/*
 * Wires the account layer. init builds one AccountRequestClient over the shared OkHttpClient and
 * hands it, with device info and preference storage, to the auth session, user session, credential
 * and sign-out services. The companion's single-thread dispatcher is where FasterCredential,
 * FasterUserSession and the Google Games provider run their calls, so those calls never overlap.
 */
package com.drabeza.faster.sdk.account.service

import android.content.Context
import com.drabeza.faster.sdk.account.storage.SharedPreferencesService
import com.drabeza.faster.sdk.services.http.v2.OkHttpClient
import com.drabeza.faster.sdk.util.Log
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Builds the account services in init(); they share one account server client and storage.
 */
class AccountService(private val context: Context) {

    /**
     * Only init sets these. Reading any of them before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var authSessionService: AuthSessionService
    lateinit var deviceInfoService: DeviceInfoService
    lateinit var userSessionService: UserSessionService
    lateinit var credentialService: CredentialService
    lateinit var authService: AuthService
    lateinit var identityService: IdentityService

    fun init() {
        Log.info("Faster SDK [Account] started...")
        val requestClient = AccountRequestClient(OkHttpClient.getInstance(context))
        deviceInfoService = DeviceInfoService(context)
        // The order matters because each service takes the ones built before it. Device info comes
        // first, and the credential and auth services come last.
        authSessionService = AuthSessionService(requestClient, deviceInfoService, SharedPreferencesService(context))
        userSessionService = UserSessionService(requestClient, authSessionService, deviceInfoService)
        credentialService = CredentialService(requestClient, userSessionService)
        authService = AuthService(requestClient, authSessionService)
        identityService = IdentityService()
    }

    companion object {
        // Single-threaded dispatcher that runs every account call, one at a time
        val fasterCoroutineContext: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    }
}
