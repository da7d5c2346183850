/*
 * Builds one shared entry point that wires an initialized AccountService into six facade objects,
 * one per service area, exposed as properties.
 */
package com.drabeza.faster.sdk.account

import android.content.Context
import com.drabeza.faster.sdk.account.service.AccountService

class FasterAccount private constructor(accountService: AccountService) {

    companion object {
        private var instance: FasterAccount? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FasterAccount {
            // The synchronized check lets concurrent first calls create and init only one
            // AccountService; later calls ignore the context passed in.
            if (instance == null) {
                val accountService = AccountService(context).apply {
                    init()
                }
                instance = FasterAccount(accountService)
            }
            return instance!!
        }
    }

    /**
     * accountService is not stored; only these initializers read it.
     */
    val authSession = FasterAuthSession(accountService.authSessionService)
    val deviceInfo = FasterDeviceInfo(accountService.deviceInfoService)
    val userSession = FasterUserSession(accountService.userSessionService)
    val credential = FasterCredential(accountService.credentialService)
    val auth = FasterAuth(accountService.authService)
    val identity = FasterIdentity(accountService.identityService)
}
